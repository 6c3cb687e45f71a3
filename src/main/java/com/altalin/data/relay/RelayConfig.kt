package com.altalin.data.relay

/**
 * Builds the relay endpoint URLs from one configurable base URL. Pure derivation, no state.
 */
data class RelayConfig(
    val baseHttpUrl: String,
    val baseWsUrl: String,
) {
    /** WebSocket presence endpoint. */
    val presenceUrl: String get() = "$baseWsUrl/v1/presence"

    /** WebSocket channel endpoint. */
    val channelUrl: String get() = "$baseWsUrl/v1/channel"

    /** Paired-device list endpoint. */
    val devicesUrl: String get() = "$baseHttpUrl/v1/devices"

    /** Device challenge endpoint. */
    val deviceChallengeUrl: String get() = "$baseHttpUrl/v1/devices/challenge"

    companion object {
        /** Strips trailing slashes and derives the WebSocket base by swapping `http(s)` for `ws(s)`. */
        fun fromBaseUrl(baseUrl: String): RelayConfig {
            // Removes every trailing slash, so the endpoint paths never contain "//v1/".
            val httpBase = baseUrl.trimEnd('/')
            // The prefix checks are case-sensitive. Any other scheme is passed through unchanged,
            // so the WebSocket base then equals the HTTP base.
            val wsBase = when {
                httpBase.startsWith("https://") -> "wss://" + httpBase.removePrefix("https://")
                httpBase.startsWith("http://") -> "ws://" + httpBase.removePrefix("http://")
                else -> httpBase
            }
            return RelayConfig(httpBase, wsBase)
        }
    }
}
