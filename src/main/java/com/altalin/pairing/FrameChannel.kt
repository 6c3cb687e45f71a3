package com.altalin.pairing

/**
 * Thin raw-bytes duplex used by [FramedTransport].
 */
interface FrameChannel {
    /**
     * Must fill all of dst; receive decodes headers assuming complete reads.
     */
    suspend fun readFully(dst: ByteArray)
    suspend fun writeFully(bytes: ByteArray)
    suspend fun close()
}
