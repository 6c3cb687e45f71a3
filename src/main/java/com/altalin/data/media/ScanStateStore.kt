package com.altalin.data.media

/** Persists per-device scan state. Currently only stores the incremental scan watermark. */
interface ScanStateStore {
    /**
     * Null means no watermark is stored, which is the state clearWatermark restores.
     */
    suspend fun getWatermark(): Long?
    suspend fun setWatermark(value: Long)
    suspend fun clearWatermark()
}
