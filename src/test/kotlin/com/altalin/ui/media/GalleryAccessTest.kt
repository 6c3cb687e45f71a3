package com.altalin.ui.media

import android.Manifest
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import com.altalin.R
import com.altalin.data.local.entity.TransferState
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * A start without photo access: the Gallery asks for it; once the user allows it, the app scans the
 * phone. The shared photos show their sync badges.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryAccessTest {
    private val phone = GalleryPhone()
    private val shots = phone.photos("sea.jpg", "hill.jpg")
    private val family = phone.album("Family", shots)

    init {
        phone.transferTo(shots[1], TransferState.ACKED)
        // Taken since the last scan, and access is off at this start.
        phone.photos("new.jpg", index = false)
        phone.revoke()
    }

    @get:Rule val app = LaunchedApp()
    private val ui get() = app.compose

    @After fun release() = phone.release()

    @Test
    fun accessAskedAndGranted_thenThePhoneIsScanned_sharedPhotosShowTheirSyncBadges() {
        ui.waitForText(ui.text(R.string.gallery_permission_rationale_initial))
        ui.waitForDescription("sea.jpg")
        ui.waitForText(ui.text(R.string.media_sync_status_sending))
        ui.waitForText(ui.text(R.string.media_sync_status_synced))

        ui.tapText(ui.text(R.string.gallery_grant_access))
        ui.waitForIdle()
        val request = shadowOf(ui.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        // As on a phone: the system's permission dialog pauses the app, the user allows, the
        // result comes back and the app resumes.
        ui.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        shadowOf(phone.context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        @Suppress("DEPRECATION")
        ui.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        ui.waitGone(ui.text(R.string.gallery_permission_rationale_initial))
        // With access, the app scans the phone and indexes the photo taken meanwhile.
        ui.waitForState { phone.runRequestedScans(); phone.indexed("new.jpg") }
    }
}
