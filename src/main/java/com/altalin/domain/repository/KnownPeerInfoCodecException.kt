/*
 * Thrown by KnownPeerInfoCodec when a peer-list payload is malformed.
 */
package com.altalin.domain.repository

class KnownPeerInfoCodecException(message: String) : Exception(message)
