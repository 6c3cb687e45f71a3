/*
 * Relay message with the serial name QUERY_PRESENCE, holding a list of fingerprint strings.
 */
package com.altalin.data.relay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("QUERY_PRESENCE")
data class QueryPresence(val fingerprints: List<String>) : RelayMessage
