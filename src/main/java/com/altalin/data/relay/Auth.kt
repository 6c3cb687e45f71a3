/*
 * Relay message carrying a public key string, serialized under the name AUTH.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AUTH")
data class Auth(val publicKey: String) : RelayMessage
