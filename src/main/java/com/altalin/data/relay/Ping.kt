package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Relay keep-alive message. */
@Serializable
@SerialName("PING")
internal data object Ping : RelayMessage
