/*
 * Computes the SHA-256 digest and byte count of an asset opened through AssetSource, reading fixed
 * 64 KiB chunks so the whole asset is never held in memory.
 */
package com.altalin.data.media

import com.altalin.data.transfer.AssetSource
import java.security.MessageDigest
import javax.inject.Inject

/**
 * SHA-256 of an asset's bytes. Streams the asset in chunks.
 */
class MediaContentHasher @Inject constructor(
    private val assetSource: AssetSource,
) {
    /** Hash [contentUri]'s bytes. */
    suspend fun hash(contentUri: String): HashedAsset {
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        assetSource.open(contentUri).use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                // Only the count actually read is hashed and added, so a short final chunk is
                // handled correctly.
                if (read == -1) break
                digest.update(buffer, 0, read)
                size += read
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        return HashedAsset(hex = hex, sizeBytes = size)
    }

    private companion object {
        const val BUFFER_BYTES = 64 * 1024
    }
}
