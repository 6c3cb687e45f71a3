package com.altalin.data.transfer

import java.io.InputStream

/**
 * Writes a received or imported file into the device's MediaStore.
 */
interface MediaStoreWriter {
    /** Streams [input] into a new MediaStore row named [displayName], then closes [input]. */
    suspend fun write(displayName: String, mimeType: String, input: InputStream): WrittenMedia
}
