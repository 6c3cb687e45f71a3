/*
 * Relay message with the serial name PRESENCE_STATUS, holding a list of strings in its online
 * field.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("PRESENCE_STATUS")
data class PresenceStatus(val online: List<String>) : RelayMessage
