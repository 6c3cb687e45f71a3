/*
 * Module-internal serializable body holding one string in its sealed field.
 */
package com.altalin.data.relay

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceChallengeResponse(val sealed: String)
