package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Relay message `OPEN_CHANNEL`: channel [channelId] from the peer [fromFingerprint]. */
@Serializable
@SerialName("OPEN_CHANNEL")
data class OpenChannel(
    val channelId: String,
    val fromFingerprint: String,
) : RelayMessage
