/*
 * Implements MediaScanTrigger statelessly, and each requestScan call passes the application
 * context straight to MediaScanScheduler.enqueueImmediateScan.
 */
package com.altalin.data.media

import android.content.Context
import com.altalin.domain.media.MediaScanTrigger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Production [MediaScanTrigger] backed by [MediaScanScheduler.enqueueImmediateScan].
 */
class WorkManagerMediaScanTrigger @Inject constructor(
    @ApplicationContext private val context: Context,
) : MediaScanTrigger {
    override fun requestScan() {
        MediaScanScheduler.enqueueImmediateScan(context)
    }
}
