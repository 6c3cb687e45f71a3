package com.altalin.data.transfer

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.io.InputStream
import javax.inject.Inject

/**
 * Resolves a content:// URI through ContentResolver.
 */
class ContentResolverAssetSource @Inject constructor(
    @param:ApplicationContext private val context: Context
) : AssetSource {

    /**
     * openInputStream can return null instead of throwing. That case is mapped to IOException so
     * callers handle a single failure type.
     */
    override suspend fun open(contentUri: String): InputStream =
        // openInputStream may throw FileNotFoundException (an IOException)
        // when the asset no longer exists.
        context.contentResolver.openInputStream(Uri.parse(contentUri))
            ?: throw IOException("Unable to open $contentUri")
}
