/*
 * Relay message named CHALLENGE whose sealedBox property is serialized under the key "sealed".
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CHALLENGE")
data class Challenge(@SerialName("sealed") val sealedBox: String) : RelayMessage
