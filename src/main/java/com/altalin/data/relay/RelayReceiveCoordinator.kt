package com.altalin.data.relay

import io.ktor.http.URLBuilder

/**
 * Relay-dial URL for the receiver path: the sender's [channelId] is appended to the base channel
 * URL and `role=receiver` marks this end. [baseChannelUrl] itself is not mutated.
 */
fun dialUrl(baseChannelUrl: String, channelId: String): String = URLBuilder(baseChannelUrl).apply {
    // append keeps any channelId or role already in the base URL, so duplicates are possible.
    parameters.append("channelId", channelId)
    parameters.append("role", "receiver")
}.buildString()
