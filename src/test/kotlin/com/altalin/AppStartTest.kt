package com.altalin

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import com.altalin.data.sync.SyncPayloadWorker
import com.altalin.diagnostics.FgsBudgetTracker
import com.altalin.testing.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsFromTheManifestAndItsGraphMakesWorkers() {
        val app = ApplicationProvider.getApplicationContext<AltaLinApplication>()

        // onCreate's start-up jobs: billing, Remote Config and the FCM token each end with a
        // logged failure here (no Play services, no network); none may crash.
        val tags = listOf("PlayBillingGateway", "FirebaseRemoteConfigGateway", "FcmTokenSynchronizer")
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline && !tags.all { ShadowLog.getLogsForTag(it).isNotEmpty() }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(ShadowLog.getLogs().joinToString { "${it.tag}: ${it.msg}" }, tags.all { ShadowLog.getLogsForTag(it).isNotEmpty() })
        assertTrue(ShadowLog.getLogsForTag("AltaLin.FATAL").isEmpty())

        assertSame(FgsBudgetTracker.from(app), FgsBudgetTracker.from(app))
        // HiltWorkerFactory builds it from the graph (no (Context, WorkerParameters) constructor).
        val worker = TestListenableWorkerBuilder<SyncPayloadWorker>(app)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory)
            .build()
        assertEquals(SyncPayloadWorker::class.java, worker.javaClass)
    }
}
