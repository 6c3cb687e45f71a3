/*
 * Relay message with the serial name REGISTER_FCM, holding a single token string.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("REGISTER_FCM")
data class RegisterFcm(val token: String) : RelayMessage
