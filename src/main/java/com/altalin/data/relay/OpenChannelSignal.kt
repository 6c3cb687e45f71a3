package com.altalin.data.relay

/** The relay told us a channel is ready to dial. */
data class OpenChannelSignal(
    val channelId: String,
    val fromFingerprint: String,
)
