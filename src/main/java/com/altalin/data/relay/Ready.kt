/*
 * Relay message READY with no payload; as an object, one shared instance stands for every READY
 * message.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("READY")
data object Ready : RelayMessage
