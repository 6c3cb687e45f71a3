package com.altalin.service

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.altalin.AltaLinApplication
import com.altalin.data.relay.RelayChannelOpener
import com.altalin.data.transfer.MediaFramedLink
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.pair
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelayPresence
import com.altalin.testing.stopRelay
import com.altalin.testing.waitUntil
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.relay.RelayStandIn

@RunWith(AppTestRunner::class)
class RelayPresenceServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()

    @After
    fun stopPresence() {
        stopRelayPresence(app)
    }

    @Test
    fun workInFlightAsTheAppGoesToTheBackgroundIsHandedToTheServiceThatStopsOnceIdle() = runBlocking {
        val manager = app.relayPresenceManager
        val peer = TestDevice.other("peer")
        pair(TestDevice.app(), "Ann", peer, "Ben")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The peer can only open a channel once the relay reports the app online.
        waitUntil { relay.isOnline(app.identity.fingerprint()) }
        // A paired peer opens a channel: the app's receive session waits for its first frame.
        val link = MediaFramedLink(withTimeout(20_000) { peer.get<RelayChannelOpener>("relayChannelOpenerProvider").open(app.identity.fingerprint()) }!!)
        waitUntil { manager.hasInFlightWork() }

        activity.pause().stop()
        // Drains every service start recorded since launch, and `single` fails unless exactly one
        // of them targets `RelayPresenceService`.
        val handoff = generateSequence { shadowOf(app).nextStartedService }
            .single { it.component?.className == RelayPresenceService::class.java.name }
        // Building from the recorded intent runs the service with what the app itself sent.
        val service = Robolectric.buildService(RelayPresenceService::class.java, handoff).create().startCommand(0, 1).get()
        // While the receive session still waits for its first frame, presence refuses to stop.
        assertFalse(manager.stopIfIdle())

        link.close()
        waitUntil { !manager.hasInFlightWork() }
        assertTrue(manager.stopIfIdle())
        // A true result from `stopIfIdle` must end with the service stopping itself, which the
        // shadow records.
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    companion object {
        lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // The 20 000 ms here matches the 20 s the test allows for opening the channel.
            relay = startRelay(RelayStandIn(wakeTimeoutMs = 20_000))
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = stopRelay(relay)
    }
}
