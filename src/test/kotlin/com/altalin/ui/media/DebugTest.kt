package com.altalin.ui.media

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import com.altalin.data.media.MediaScanWorker
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DebugTest {
    init { ShadowLog.stream = System.out }
    private val phone = GalleryPhone()
    private val shots = phone.photos("sea.jpg", "hill.jpg")
    private val family = phone.album("Family", shots)
    private val trip = phone.album("Trip")
    @get:Rule val app = LaunchedApp()
    @After fun release() = phone.release()
    private fun dump(tag: String) { println("=== $tag"); app.compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(app.compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE)) } }

    @Test
    fun dumpTree() {
        val ui = app.compose
        ui.waitForDescription("sea.jpg")
        ui.mainClock.advanceTimeBy(1000); ui.waitForIdle(); Thread.sleep(500)
        println("=== WORK " + phone.workManager.getWorkInfosForUniqueWork(MediaScanWorker.WORK_NAME).get() + " all=" + phone.workManager.getWorkInfosByTag(MediaScanWorker::class.java.name).get())
        ui.onAllNodesWithContentDescription("sea.jpg").onFirst().performTouchInput { longClick() }
        ui.waitForText(ui.activity.resources.getQuantityString(com.altalin.R.plurals.album_selected_count, 1, 1))
        ui.tapFab()
        ui.waitForText(ui.text(com.altalin.R.string.gallery_new_album_option))
        ui.mainClock.advanceTimeBy(1000); ui.waitForIdle()
        dump("picker")
        ui.onAllNodes(hasText("Trip") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        ui.mainClock.advanceTimeBy(3000); ui.waitForIdle(); Thread.sleep(3000); ui.waitForIdle()
        println("=== TRIP " + phone.mediaOf(trip))
        dump("after")
    }
}
