/*
 * Holds the counts of items inserted, updated and pruned by one scan.
 */
package com.altalin.data.media

data class ScanResult(
    val insertedCount: Int,
    val updatedCount: Int,
    val prunedCount: Int
)
