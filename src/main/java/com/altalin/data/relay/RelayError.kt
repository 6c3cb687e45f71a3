package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `{"type":"ERROR","code":...}` JSON control frame the relay writes to a WebSocket, with an
 * optional human-readable [message].
 */
@Serializable
@SerialName("ERROR")
data class RelayError(val code: Int, val message: String? = null) : RelayMessage
