package com.altalin.ui.start

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.pairing.InviteLinkCodec
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * An invite link opened from a browser (https://links.example/i#…) launches the app on Family asking
 * to join, once; an altalin://i#… link sent to the running app does the same.
 */
@RunWith(AppTestRunner::class)
class InviteLinkIntentTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val key = ByteArray(32) { 7 }
    private val token = ByteArray(16) { 3 }

    @get:Rule
    val app = LaunchedApp(intent = {
        Intent(Intent.ACTION_VIEW, Uri.parse(InviteLinkCodec.encodeHttpsLink(key, token, "Ana")))
            .setClass(it, MainActivity::class.java)
    })

    private fun declineJoining(name: String) {
        val title = context.getString(R.string.family_join_invite_title, name)
        app.waitFor(title)
        app.tap(context.getString(R.string.action_not_now))
        app.await("$title gone") { !app.compose.shows(title) }
        app.compose.mainClock.advanceTimeBy(2_000)
        assertFalse("the invite was offered again", app.compose.shows(title))
    }

    @Test
    fun eachInviteLinkAsksToJoinOnce() {
        app.waitFor(context.getString(R.string.family_empty_message))
        // The link is taken off the intent so that a re-created activity does not replay it.
        assertNull(app.compose.activity.intent.data)
        declineJoining("Ana")

        // A second link comes while the user is on the Gallery.
        app.tap(context.getString(R.string.nav_gallery_label))
        app.waitFor(context.getString(R.string.gallery_empty_message))
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(InviteLinkCodec.encodeCustomSchemeLink(key, token, "Ben"))))
        declineJoining("Ben")
    }
}
