/*
 * Runs a FeatureFlagsImpl refresh through a FirebaseRemoteConfigGateway whose fetch fails under
 * the test runner, and checks that the failure is logged under the gateway's tag. The multi-group
 * flag must keep its default of true, and an unknown key must read false.
 */
package com.altalin.data.config

import android.os.Looper
import com.altalin.data.repository.FeatureFlagsImpl
import com.altalin.testing.AppTestRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class FeatureFlagsFallbackTest {
    @Test
    fun aFailedFetchLeavesTheRemoteConfigDefault() {
        val gateway = FirebaseRemoteConfigGateway()
        val flags = FeatureFlagsImpl(gateway)
        // Firebase answers on the main thread: run the refresh elsewhere and turn the main looper.
        val refresh = CoroutineScope(Dispatchers.IO).async { flags.refresh() }
        // Polls for at most 30 s, idling the main looper on each pass so queued callbacks run,
        // then sleeping 50 ms so the IO coroutine can move on.
        val deadline = System.currentTimeMillis() + 30_000
        while (!refresh.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // If the deadline passed before the refresh finished, the test fails here instead of
        // hanging.
        assertTrue(refresh.isCompleted)
        assertTrue(ShadowLog.getLogsForTag("FirebaseRemoteConfigGateway").any { "fetch failed" in it.msg })
        assertTrue(flags.isMultiGroupFree.value)
        // After the failed fetch, the gateway itself still reports the flag's default of true.
        assertTrue(gateway.getBoolean(FeatureFlagsImpl.KEY_MULTI_GROUP_FREE))
        assertFalse(gateway.getBoolean("no_such_flag"))
    }
}
