package com.altalin.data.relay

/** Stored FCM registration token. */
interface FcmTokenStore {
    suspend fun get(): String?
    suspend fun set(token: String?)
}
