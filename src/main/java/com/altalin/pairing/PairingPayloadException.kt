package com.altalin.pairing

/**
 * Thrown when a payload cannot be decoded into a [PairingPayload] —
 * wrong shape, unknown version, or Base64 corruption.
 */
class PairingPayloadException(message: String) : Exception(message)
