/*
 * Defines a function that produces thumbnail bytes from a content URI and MIME type, or null.
 */
package com.altalin.data.media

interface ThumbnailGenerator {
    suspend fun generate(contentUri: String, mimeType: String): ByteArray?

    companion object {
        const val MAX_EDGE_PX = 1440
        const val QUALITY = 82
    }
}
