package com.altalin.data.config

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.config.RemoteConfigGateway
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Adapte Firebase Remote Config au port [RemoteConfigGateway].
 */
class FirebaseRemoteConfigGateway @Inject constructor() : RemoteConfigGateway {

    // Différé pour ne toucher le SDK Firebase qu'au premier accès au port.
    private val remoteConfig by lazy {
        Firebase.remoteConfig.apply {
            setConfigSettingsAsync(
                remoteConfigSettings {
                    // Firebase serves fetches from its cache until 3,600 s (one hour) have passed
                    // since the last successful fetch.
                    minimumFetchIntervalInSeconds = MINIMUM_FETCH_INTERVAL_SECONDS
                },
            )
            // Défaut local : multi_group_free activé.
            setDefaultsAsync(mapOf("multi_group_free" to true))
        }
    }

    // Suspend jusqu'à la fin de fetchAndActivate() ; un échec est seulement journalisé.
    override suspend fun fetchAndActivate() {
        suspendCancellableCoroutine<Unit> { continuation ->
            val fetchTask = try {
                remoteConfig.fetchAndActivate()
            } catch (e: Exception) {
                // Ne jamais échouer : le flux continue avec les valeurs locales.
                DiagnosticsLog.w(
                    tag = TAG,
                    message = "Could not reach Remote Config: ${e::class.simpleName}",
                    throwable = e,
                )
                // Resuming here and returning skips attaching a listener, so the caller continues
                // right away with the values already active or the local default.
                continuation.resume(Unit)
                return@suspendCancellableCoroutine
            }

            // If the coroutine was cancelled while waiting, the listener does nothing and leaves
            // the continuation untouched.
            fetchTask.addOnCompleteListener { task ->
                if (!continuation.isActive) return@addOnCompleteListener

                if (!task.isSuccessful) {
                    // Ne jamais échouer : le flux continue avec les valeurs locales.
                    DiagnosticsLog.w(
                        tag = TAG,
                        message = "Remote Config fetch failed: ${task.exception?.let { it::class.simpleName }}",
                        throwable = task.exception,
                    )
                }

                continuation.resume(Unit)
            }
        }
    }

    /**
     * Returns the activated value when there is one, otherwise the local default, so
     * multi_group_free reads true until a fetched value replaces it.
     */
    override fun getBoolean(key: String): Boolean = remoteConfig.getBoolean(key)

    private companion object {
        const val TAG = "FirebaseRemoteConfigGateway"
        const val MINIMUM_FETCH_INTERVAL_SECONDS: Long = 3_600L
    }
}
