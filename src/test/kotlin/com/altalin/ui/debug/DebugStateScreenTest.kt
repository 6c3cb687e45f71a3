/*
 * Tests the debug screen of the launched debug app, reached through the Family tab's version
 * footer. Before each test the diagnostics log is re-installed for this test's application, and a
 * local relay is started once for the whole class. Tests set up the app's device (started
 * services, pairings, database rows, budget records, log lines), then open the screen, scroll with
 * show or scrollTo, and read values through valueOf and texts. After each test every receiver
 * started is destroyed and all test devices are stopped.
 */
package com.altalin.ui.debug

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.altalin.data.local.entity.MediaTransfer
import com.altalin.data.local.entity.TransferState
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.diagnostics.FgsBudgetTracker
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.TestDevice
import com.altalin.testing.albums
import com.altalin.testing.otherPhone
import com.altalin.testing.pair
import com.altalin.testing.peerRow
import com.altalin.testing.sawOnLan
import com.altalin.testing.startReceiver
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelay
import com.altalin.testing.useTestWorkManager
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.relay.RelayStandIn

/** The debug screen, opened from the Family tab's version footer of the started (debug) app. */
@RunWith(AppTestRunner::class)
class DebugStateScreenTest {
    // Work that "run now" enqueues waits, its constraints unmet, so its row stays ENQUEUED.
    private val workManager = useTestWorkManager()

    /**
     * The rule starts the app for each test; the helpers below forward to the shared debug-screen
     * functions on its Compose rule.
     */
    @get:Rule val app = LaunchedApp()
    private val ui get() = app.compose
    private fun openDebug() = ui.openDebug()
    private fun waitFor(text: String) = ui.waitFor(text)
    private fun scrollTo(matcher: SemanticsMatcher) = ui.scrollTo(matcher)
    private fun show(matcher: SemanticsMatcher) = ui.show(matcher)
    private fun texts() = ui.texts()
    private fun valueOf(key: String) = ui.valueOf(key)
    /**
     * The launched app's own device, created on first use in a test rather than when the instance
     * is built.
     */
    private val ana by lazy { TestDevice.app() }

    /**
     * Receivers started by tests, kept so they can be destroyed after each one.
     */
    private val receivers = mutableListOf<ServiceController<*>>()

    /**
     * Without this, log lines would go to the files of the first application that installed the
     * log in this process.
     */
    @Before fun logHere() = logToThisApp()

    @After fun offTheRelay() {
        receivers.forEach { it.destroy() }
        TestDevice.stopAll()
    }

    @Test
    fun showsRelayPresenceReceiverPortAndFgsBudget() = runBlocking {
        ana.start("Ana")
        // startReceiver returns the service controller and its port; the controller is kept for
        // teardown.
        val port = ana.startReceiver().let { (receiver, port) -> receivers += receiver; port }
        ana.get<FgsBudgetTracker>("fgsBudgetTrackerProvider")
            .recordStart("RelayPresenceService", System.currentTimeMillis() - 90 * 60_000L)
        openDebug()

        show(hasText("connected"))
        show(hasText("listening on :$port"))
        assertEquals("active", valueOf("Relay dataSync FGS"))
        assertEquals("1h 30m / 6h", valueOf("dataSync budget (est., 24h)"))
    }

    @Test
    fun refreshRereadsTheFgsBudget() {
        openDebug()
        show(hasText("FGS rejections (24h)"))
        // No rejection is recorded yet; the one recorded next shows only after Refresh re-reads
        // the tracker.
        assertEquals("0", valueOf("FGS rejections (24h)"))

        ana.get<FgsBudgetTracker>("fgsBudgetTrackerProvider").recordRejection("RelayPresenceService")
        scrollTo(hasText("Refresh"))
        ui.onNodeWithText("Refresh").performClick()
        ui.waitUntil(10_000) { valueOf("FGS rejections (24h)") == "1" }
    }

    @Test
    fun runNowStartsAWorker() {
        openDebug()
        show(hasText("Manual sync"))
        // NONE means no manual-sync work exists yet.
        ui.waitUntil(10_000) { valueOf("Manual sync") == "NONE" }

        // Rows follow the tracked order: periodic sync, then manual sync.
        ui.onAllNodesWithText("run now")[1].performClick()
        ui.waitUntil(10_000) { valueOf("Manual sync") == "ENQUEUED" }
    }

    @Test
    fun probesPeersAndForgetsALanEndpoint() = runBlocking {
        val ben = otherPhone("ben")
        pair(ana, "Ana", ben, "Ben")
        ana.start("Ana")
        ben.start("Ben")
        val port = ben.startReceiver().let { (receiver, port) -> receivers += receiver; port }
        ana.sawOnLan(ben, port)
        openDebug()

        show(hasText("lan=127.0.0.1:$port"))
        scrollTo(hasText("Probe all peers"))
        ui.onNodeWithText("Probe all peers").performClick()
        show(hasText("probe: LAN", substring = true))
        // The probe line must carry both a LAN and a RELAY time in milliseconds, separated by two
        // spaces, a dot and two spaces.
        ui.waitUntil(30_000) { texts().any { Regex("probe: LAN \\d+ms {2}· {2}RELAY \\d+ms").matches(it) } }

        show(hasText("forget LAN"))
        ui.onNodeWithText("forget LAN").performClick()
        ui.waitUntil(10_000) { texts().none { it == "lan=127.0.0.1:$port" } }
        // Forgetting the endpoint also clears the last seen host stored in the peer row.
        assertEquals(null, ana.peerRow(ben).lastSeenHost)
    }

    @Test
    fun showsOrphanTransfersRemovedPeersInvitesAndAlbums() = runBlocking {
        val ben = otherPhone("ben")
        pair(ana, "Ana", ben, "Ben")
        val benId = ana.peerRow(ben).id
        val now = Instant.now()
        // A FAILED transfer with 3 attempts to the peer, left behind once the peer is removed
        // below, is shown as FAILED=1/3att.
        ana.db.mediaTransferDao().upsert(
            MediaTransfer(mediaItemId = 1, peerId = benId, state = TransferState.FAILED, attemptCount = 3, createdAt = now, updatedAt = now),
        )
        ana.peers.removeFamilyMember(benId)
        // Moments after creation less than two hours remain, and the invite row shows 1h.
        val invite = ana.invites.createInvite(Duration.ofHours(2), "Grandma")
        ana.albums.createAlbum("Beach")
        openDebug()

        show(hasText("peer=$benId"))
        show(hasText("FAILED=1/3att"))
        show(hasText("fp=${shortId(ben.fingerprint)}  Ben  (removed", substring = true))
        show(hasText("id=${invite.id}  OPEN  Grandma  (expires in 1h)"))
        show(hasText("Beach  key=", substring = true))
    }

    @Test
    fun showsTheLogTailFilteredByTag() {
        openDebug()
        // Logged after opening; show keeps scrolling until the tail brings the lines.
        DiagnosticsLog.i("Alpha", "first debug line")
        DiagnosticsLog.w("Beta", "second debug line")
        show(hasText("I/Alpha: first debug line", substring = true))
        show(hasText("W/Beta: second debug line", substring = true))

        // Tapping the tag Alpha filters the tail to that tag's lines.
        ui.onNode(hasText("Alpha")).performScrollTo().performClick()
        // endsWith, because each shown line has text before the level and tag.
        ui.waitUntil(10_000) { texts().none { it.endsWith("W/Beta: second debug line") } }
        assertTrue(texts().any { it.endsWith("I/Alpha: first debug line") })
    }

    @Test
    fun replaysTheAppTour() {
        openDebug()
        scrollTo(hasText("Replay app tour"))
        ui.onNodeWithText("Replay app tour").performClick()

        // Recreating the activity shows the tour again, so the replay request outlasts the
        // activity.
        app.compose.activityRule.scenario.recreate()
        waitFor(ApplicationProvider.getApplicationContext<Application>().getString(com.altalin.R.string.app_tour_gallery_title))
    }

    @Test
    fun theSyncCountBadgeSettingIsKept() {
        openDebug()
        val switch = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
        scrollTo(switch)
        // The switch starts off; after recreation it is still on, so the setting is stored, not
        // held in the screen.
        ui.onNode(switch).assertIsOff().performClick()
        ui.onNode(switch).assertIsOn()

        app.compose.activityRule.scenario.recreate()
        show(switch)
        ui.onNode(switch).assertIsOn()
    }

    @Test
    fun sharesAndCopiesTheLog() {
        openDebug()
        DiagnosticsLog.i("Share", "a line to share")
        scrollTo(hasText("Share / copy log"))
        ui.onNodeWithText("Share / copy log").performClick()

        // The share opens a chooser, which Robolectric records as the application's next started
        // activity.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI is read through the content resolver to check the log's text really
        // reached it.
        val shared = ApplicationProvider.getApplicationContext<Application>().contentResolver
            .openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(shared.contains("I/Share: a line to share"))

        show(hasText("I/Share: a line to share", substring = true))
        scrollTo(hasText("Copy log"))
        ui.onNodeWithText("Copy log").performClick()
        val clipboard = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("I/Share: a line to share"))
    }

    companion object {
        lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // One relay with a 5,000 ms wake timeout serves every test in the class and is stopped
            // after the last one.
            relay = startRelay(RelayStandIn(wakeTimeoutMs = 5_000))
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = stopRelay(relay)
    }
}
