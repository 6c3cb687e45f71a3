/*
 * Defines saving bytes under a key, deleting by path, and mapping a path to a content URI string.
 */
package com.altalin.data.media

interface ThumbnailStore {
    suspend fun save(key: String, bytes: ByteArray): String
    suspend fun delete(path: String)
    fun contentUriFor(path: String): String
}
