/*
 * Saves a content URI's media into pictures under a display name.
 */
package com.altalin.data.media

interface MediaDownloader {
    suspend fun downloadToPictures(contentUri: String, displayName: String): Result<Unit>
}
