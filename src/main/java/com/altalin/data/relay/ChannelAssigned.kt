/*
 * Relay message carrying a channel id; the "CHANNEL" serial name tags it during polymorphic
 * decoding.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CHANNEL")
data class ChannelAssigned(val channelId: String) : RelayMessage
