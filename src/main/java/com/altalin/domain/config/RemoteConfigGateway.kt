/*
 * Reads boolean flags by key; fetchAndActivate is the suspending refresh step.
 */
package com.altalin.domain.config

interface RemoteConfigGateway {
    suspend fun fetchAndActivate()

    fun getBoolean(key: String): Boolean
}
