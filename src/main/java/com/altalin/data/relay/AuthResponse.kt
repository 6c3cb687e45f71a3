/*
 * Relay message carrying a token string, serialized under the name AUTH_RESPONSE.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AUTH_RESPONSE")
data class AuthResponse(val token: String) : RelayMessage
