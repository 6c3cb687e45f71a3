package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reply to [Ping]. */
@Serializable
@SerialName("PONG")
internal data object Pong : RelayMessage
