/*
 * Pairs the launched app's device with a second in-process device over loopback, in both
 * directions. In the first test, the second device decodes the QR code drawn in the app's pairing
 * dialog. In the second, the app receives a faked scanner result carrying the second device's
 * shown code. The QR code is read by drawing the root view into a bitmap, cropping it to the code
 * node's bounds and decoding the pixels with ZXing. Both devices are built when each test instance
 * is created and stopped after each test. The relay URL is overridden for the whole class, so
 * pairing can only go over the LAN.
 */
package com.altalin.ui.family

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.hasContentDescription
import com.altalin.R
import com.altalin.data.repository.GroupRepositoryImpl
import com.altalin.pairing.PairingOutcome
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.TestDevice
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Pairing from the Family tab with a second phone on this machine, over the LAN (loopback): the
 * other phone reads the code off this screen, or this phone's scanner app reads the other's.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class FamilyPairingTest {
    @get:Rule val app = LaunchedApp()

    private val ana = TestDevice.app(lanIpv4 = "127.0.0.1")
    /**
     * Started while the test instance is constructed, before any test body runs.
     */
    private val ben = runBlocking { TestDevice.other("ben", lanIpv4 = "127.0.0.1").start("Ben") }

    @After
    fun offTheRelay() = TestDevice.stopAll()

    /** What a camera pointed at the screen reads: the QR code in the pairing dialog, as the dialog draws it. */
    private fun qrOnScreen(): String {
        val description = hasContentDescription(app.string(R.string.pairing_qr_content_description))
        // The QR node may appear only once the code is ready, so this waits up to 30 s.
        app.compose.waitUntil(30_000) { app.has(description) }
        val node = app.compose.onNode(description).fetchSemanticsNode()
        // Drawing the root view captures what is rendered; the class's native graphics mode makes
        // the draw produce real pixels.
        val window = node.root as View
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        val bounds = node.boundsInRoot
        // Crops to the node's bounds in root coordinates, with fractions truncated by toInt.
        val shot = Bitmap.createBitmap(screen, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
        val pixels = IntArray(shot.width * shot.height)
        shot.getPixels(pixels, 0, shot.width, 0, 0, shot.width, shot.height)
        // HybridBinarizer reduces the ARGB pixels to black and white for QRCodeReader, which
        // throws if it finds no code.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels)))).text
    }

    @Test
    fun theOtherPhoneScansTheShownCodeAndJoinsTheChosenGroup() {
        val cousins = runBlocking {
            ana.peers.setSelfDisplayName("Ana")
            // With Cousins added there are two groups, which makes the group picker appear.
            ana.get<GroupRepositoryImpl>("groupRepositoryImplProvider").createGroup("Cousins")
        }
        app.openFamilyTab()
        app.tap(app.string(R.string.family_add_member_fab))
        app.tap(app.string(R.string.family_pair_qr_title))
        // Two groups: the new member's group is asked for.
        app.waitFor(app.string(R.string.family_add_member_group_picker_title))
        app.tap("Cousins")
        app.waitFor(app.string(R.string.pairing_show_code_title))

        val qr = qrOnScreen()
        // The scan runs on IO for up to 60 s while this thread waits on the UI; both sides must
        // finish for success.
        val scan = CoroutineScope(Dispatchers.IO).async { withTimeout(60_000) { ben.pairing.pairByScanning("Ben", qr) } }
        app.waitFor(app.string(R.string.pairing_success_text, "Ben"), timeoutMs = 60_000)
        // The cast fails the test if pairing returned anything but Success.
        assertEquals("Ana", (runBlocking { scan.await() } as PairingOutcome.Success).displayName)
        app.tap(app.string(R.string.action_done))
        app.waitFor("Ben")
        runBlocking {
            val benOnAna = ana.db.peerDao().getByFingerprint(ben.fingerprint)!!
            // Each side must file the other under Cousins only: by group id on this device, by
            // name on the other, whose group ids are its own.
            assertEquals(listOf(cousins), ana.db.peerGroupCrossRefDao().getGroupIdsForPeer(benOnAna.id))
            val anaOnBen = ben.db.peerDao().getByFingerprint(ana.fingerprint)!!
            val groupsOnBen = ben.db.peerGroupCrossRefDao().getGroupIdsForPeer(anaOnBen.id).map { ben.db.groupDao().getById(it)!!.name }
            assertEquals(listOf("Cousins"), groupsOnBen)
        }
    }

    @Test
    fun theScannerAppReadsTheOtherPhonesCodeAndPairs() {
        runBlocking { ana.peers.setSelfDisplayName("Ana") }
        // The other device shows its code first; its qrText is what the faked scanner result
        // carries, and awaiting it gives that side's outcome.
        val shown = runBlocking { ben.pairing.startShowing("Ben") }
        app.openFamilyTab()
        app.tap(app.string(R.string.family_add_member_fab))
        app.tap(app.string(R.string.family_scan_code_title))

        // The scanner app is asked for one code, and answers with what its camera read.
        val activity = shadowOf(app.compose.activity)
        var request: Intent? = null
        app.compose.waitUntil(30_000) {
            // Drains the activities started for a result; if a later poll finds no scan request,
            // the earlier match is kept.
            request = generateSequence { activity.nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.action == ScanQrContract.SCAN_ACTION } ?: request
            request != null
        }
        assertEquals(app.string(R.string.family_scan_prompt), request!!.getStringExtra("PROMPT_MESSAGE"))
        // Fakes the scanner's answer as RESULT_OK, with the other device's QR text under the
        // contract's result extra.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().putExtra(ScanQrContract.EXTRA_SCAN_RESULT, shown.qrText))

        app.waitFor(app.string(R.string.pairing_success_text, "Ben"), timeoutMs = 60_000)
        // Pairing must also succeed on the showing side, within 30 s.
        assertTrue(runBlocking { withTimeout(30_000) { shown.await() } } is PairingOutcome.Success)
        app.tap(app.string(R.string.action_done))
        app.waitFor("Ben")
    }

    companion object {
        /** The relay is out of reach: the phones meet over the LAN only. */
        @BeforeClass @JvmStatic
        fun noRelay() {
            // Set at class level because both devices are built when each test instance is
            // created, before any per-test setup.
            System.setProperty("altalin.relay.url", "http://127.0.0.1:1")
        }

        @AfterClass @JvmStatic
        fun clearRelay() {
            System.clearProperty("altalin.relay.url")
        }
    }
}
