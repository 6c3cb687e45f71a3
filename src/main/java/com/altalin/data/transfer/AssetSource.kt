package com.altalin.data.transfer

import java.io.IOException
import java.io.InputStream

/**
 * Reads a device asset's bytes by its content URI.
 */
interface AssetSource {
    /**
     * Throws IOException when the asset cannot be opened, for example after it was deleted.
     */
    @Throws(IOException::class)
    suspend fun open(contentUri: String): InputStream
}
