package com.altalin.data.relay

import com.google.firebase.messaging.FirebaseMessaging
import com.altalin.diagnostics.DiagnosticsLog
import javax.inject.Inject
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Production [FcmTokenProvider] backed by the Firebase Messaging SDK.
 *
 * Calls [FirebaseMessaging.getInstance] lazily on every [current]; the constructor
 * does not touch the SDK.
 *
 * Failure-tolerant: if FirebaseMessaging cannot be reached or the token fetch
 * fails, [current] logs and returns `null` rather than throwing. A successful task
 * may still carry a null result, so it is passed through as-is.
 */
class FirebaseFcmTokenProvider @Inject constructor() : FcmTokenProvider {

    /**
     * No cancellation handler is registered, so cancelling only stops the resume; the token Task
     * itself keeps running.
     */
    override suspend fun current(): String? = suspendCancellableCoroutine { continuation ->
        val task = try {
            FirebaseMessaging.getInstance().getToken()
        } catch (e: Exception) {
            // No default FirebaseApp / Firebase not initialized.
            DiagnosticsLog.w(TAG, "Could not reach FirebaseMessaging: ${e::class.simpleName}", e)
            // Return before a listener is attached, so the continuation is resumed exactly once on
            // this path.
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        task.addOnCompleteListener { completed ->
            // Guard against a late completion after the coroutine is cancelled.
            if (!continuation.isActive) return@addOnCompleteListener
            if (completed.isSuccessful) continuation.resume(completed.result)
            else {
                DiagnosticsLog.w(
                    TAG,
                    "FCM token fetch failed: ${completed.exception?.let { it::class.simpleName }}",
                    completed.exception,
                )
                // Failures resume with null, the same value as an unreachable SDK, so callers
                // cannot tell these cases apart.
                continuation.resume(null)
            }
        }
    }

    private companion object {
        const val TAG = "FirebaseFcmTokenProvider"
    }
}
