package com.altalin.data.relay

/** Current FCM registration token. */
interface FcmTokenProvider {
    /**
     * The result is nullable, so callers must handle having no token.
     */
    suspend fun current(): String?
}
