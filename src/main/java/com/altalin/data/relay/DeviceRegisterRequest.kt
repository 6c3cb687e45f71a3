/*
 * Module-internal serializable request body of three strings: public key, token and proof.
 */
package com.altalin.data.relay

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRegisterRequest(
    val publicKey: String,
    val token: String,
    val proof: String,
)
