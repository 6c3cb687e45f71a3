package com.altalin.data.relay

import kotlinx.serialization.Serializable

/**
 * Sealed union of the relay's JSON text-control frames, keyed by the `type` discriminator.
 *
 * Frames that fail to decode fall through to a lenient null in [RelayJson.decodeOrNull] instead
 * of crashing the client.
 */
@Serializable
sealed interface RelayMessage
