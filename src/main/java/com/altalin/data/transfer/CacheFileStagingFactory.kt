package com.altalin.data.transfer

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileNotFoundException
import javax.inject.Inject

/**
 * Android wiring for [StagingFactory]. Creates a
 * `pxt-stage-*.bin` temp file in the app cache for
 * CacheFileStage — the factory interface keeps the stage
 * Context-free: here, on the boundary, the app Context is known.
 */
class CacheFileStagingFactory @Inject constructor(
    @param:ApplicationContext private val context: Context
) : StagingFactory {
    /**
     * createTempFile picks a unique name per call. The file stays in the cache until the stage's
     * discard() deletes it.
     */
    @Throws(FileNotFoundException::class)
    override fun newStage(): Stage =
        CacheFileStage(File.createTempFile("pxt-stage-", ".bin", context.cacheDir))
}
