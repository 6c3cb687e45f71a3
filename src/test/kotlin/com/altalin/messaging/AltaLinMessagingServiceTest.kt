/*
 * Drives the Firebase messaging service end to end against a RelayStandIn shared by the whole
 * class. A new token must reach the relay. A wake push must enqueue RelayWakeWorker while no
 * presence connection runs, and must let a waiting peer's channel open once presence is running.
 * The relay's onWake hook captures the push data, which the test replays as a RemoteMessage, first
 * without presence and then with it, so the order of the two deliveries matters.
 */
package com.altalin.messaging

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.altalin.AltaLinApplication
import com.altalin.data.relay.RelayChannelOpener
import com.altalin.data.sync.RelayWakeWorker
import com.altalin.testing.AppTestRunner
import com.altalin.testing.TestDevice
import com.altalin.testing.pair
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelayPresence
import com.altalin.testing.stopRelay
import com.altalin.testing.useTestWorkManager
import com.altalin.testing.waitUntil
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.relay.RelayStandIn

@RunWith(AppTestRunner::class)
class AltaLinMessagingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()

    /**
     * The relay lives in the companion for the whole class, so its onWake hook and this app's
     * presence are reset after each test; otherwise one test's wake capture could complete
     * another's deferred.
     */
    @After
    fun stopPresence() {
        stopRelayPresence(app)
        relay.onWake = null
    }

    @Test
    fun aNewTokenIsRegisteredAndAWakePushEnqueuesTheWorkerOrDialsTheChannel() = runBlocking {
        val workManager = useTestWorkManager()
        val service = Robolectric.buildService(AltaLinMessagingService::class.java).create().get()
        val self = app.identity.fingerprint()

        service.onNewToken("token-2")
        waitUntil { relay.fcmTokenOf(self) == "token-2" }

        // A paired peer opens a channel while the app has no presence socket: the relay pushes a wake.
        val peer = TestDevice.other("peer")
        pair(TestDevice.app(), "Ann", peer, "Ben")
        val push = CompletableDeferred<Map<String, String>>()
        // Only pushes for this service's token complete the deferred. The wake is triggered by the
        // peer's pending open, so the open runs concurrently on IO and the deferred is awaited
        // only afterwards.
        relay.onWake = { token, data -> if (token == "token-2") push.complete(data) }
        val channel = async(Dispatchers.IO) { peer.get<RelayChannelOpener>("relayChannelOpenerProvider").open(self) }
        val wake = RemoteMessage.Builder("relay@fcm.googleapis.com").setData(withTimeout(10_000) { push.await() }).build()

        service.onMessageReceived(wake)
        // With no presence running, handling the wake enqueues the unique RelayWakeWorker work;
        // exactly one entry, in state ENQUEUED, is expected.
        val work = workManager.getWorkInfosForUniqueWork(RelayWakeWorker.WORK_NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })

        app.relayPresenceManager.ensureRunning()
        waitUntil { app.relayPresenceManager.running.value }
        // The same wake, delivered now that presence is running, must let the peer's pending open
        // complete, so channel.await returns a non-null channel within 20 s, matching the relay's
        // wakeTimeoutMs.
        service.onMessageReceived(wake)
        val opened = withTimeout(20_000) { channel.await() }
        assertNotNull(opened)
        opened!!.close()
    }

    companion object {
        lateinit var relay: RelayStandIn

        @BeforeClass @JvmStatic
        fun startStandIn() {
            relay = startRelay(RelayStandIn(wakeTimeoutMs = 20_000))
        }

        @AfterClass @JvmStatic
        fun stopStandIn() = stopRelay(relay)
    }
}
