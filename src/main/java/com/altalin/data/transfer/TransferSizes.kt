package com.altalin.data.transfer

/**
 * With CHUNK_PLAINTEXT at 65536, chunkCount splits a 1 MiB file into 16 chunks.
 */
object TransferSizes {
    /** Chunk plaintext size in bytes. */
    const val CHUNK_PLAINTEXT = 65536

    // NACK reason codes.
    const val NACK_CODE_UNKNOWN_PEER = 1
    const val NACK_CODE_HASH_MISMATCH = 2
    const val NACK_CODE_BAD_FRAME = 3
    const val NACK_CODE_NOT_INTERESTED = 4
    const val NACK_CODE_BAD_MANIFEST = 5
}
