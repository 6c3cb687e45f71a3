/*
 * Abstracts a picked URI's reads: name with MIME type, size, and a byte stream, each nullable.
 */
package com.altalin.data.media

import java.io.InputStream

interface PickedUriReader {
    suspend fun queryNameAndMime(uriString: String): Pair<String, String>?
    suspend fun querySize(uriString: String): Long?
    suspend fun openInputStream(uriString: String): InputStream?
}
