package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Relay message `OPEN`, naming the peer [toFingerprint]. */
@Serializable
@SerialName("OPEN")
data class Open(val toFingerprint: String) : RelayMessage
