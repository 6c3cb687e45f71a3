package com.altalin.domain.media

/**
 * Requests a media scan.
 */
fun interface MediaScanTrigger {
    /**
     * Single abstract method, so a lambda can be passed as the trigger.
     */
    fun requestScan()
}
