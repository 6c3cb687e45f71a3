/*
 * Suspending contract for sending, receiving and closing raw byte-array payloads.
 */
package com.altalin.data.relay

/**
 * Canal binaire sous-jacent.
 */
interface BinaryChannel {
    suspend fun sendBinary(bytes: ByteArray)
    suspend fun receiveBinary(): ByteArray?
    suspend fun close()
}
