package com.altalin.data.transfer

import java.io.InputStream

object TransferBytes {
    /** Confirmation magic: "PXB" followed by 0x01. */
    val CONFIRM_MAGIC: ByteArray = byteArrayOf('P'.code.toByte(), 'X'.code.toByte(), 'B'.code.toByte(), 0x01)

    /**
     * Big-endian, matching DataOutputStream.writeInt: 258 becomes 00 00 01 02.
     */
    fun intToBytes(value: Int): ByteArray =
        byteArrayOf(
            (value ushr 24).toByte(),
            (value ushr 16).toByte(),
            (value ushr 8).toByte(),
            value.toByte(),
        )

    /**
     * Needs offset + 3 inside bytes. The 0xFF mask drops sign extension, so byte 0x80 adds 128,
     * not -128.
     */
    fun bytesToInt(
        bytes: ByteArray,
        offset: Int,
    ): Int =
        (bytes[offset].toInt() and 0xFF shl 24) or
            (bytes[offset + 1].toInt() and 0xFF shl 16) or
            (bytes[offset + 2].toInt() and 0xFF shl 8) or
            (bytes[offset + 3].toInt() and 0xFF)

    /** Reads up to [length] bytes; returns the count actually read (may be < length only at stream end). */
    fun readFully(
        input: InputStream,
        buf: ByteArray,
        length: Int,
    ): Int {
        var read = 0
        while (read < length) {
            val n = input.read(buf, read, length - read)
            // A negative count means end of stream, and the short total is returned so the caller
            // can detect truncation.
            if (n < 0) break
            read += n
        }
        return read
    }

    /** Skips up to [count] bytes of input, tolerating short skips; stops early at stream end. */
    fun skipFully(
        input: InputStream,
        count: Long,
    ) {
        var remaining = count
        val scratch = ByteArray(8192)
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
                continue
            }
            // skip() may legitimately return 0; fall back to reading.
            val toRead = minOf(scratch.size.toLong(), remaining).toInt()
            val n = input.read(scratch, 0, toRead)
            if (n < 0) break
            remaining -= n
        }
    }

    /**
     * Ceiling division: 65537 bytes in 65536-byte chunks gives 2. A zero or negative size gives 0.
     */
    fun chunkCount(
        sizeBytes: Long,
        chunkSize: Int,
    ): Int = if (sizeBytes <= 0) 0 else ((sizeBytes + chunkSize - 1) / chunkSize).toInt()
}
