/*
 * Relay message with no payload, a singleton serialized under the name AUTH_OK.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AUTH_OK")
data object AuthOk : RelayMessage
