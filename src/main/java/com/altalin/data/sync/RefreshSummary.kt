/*
 * Counts of albums asked during a refresh and of those that failed.
 */
package com.altalin.data.sync

data class RefreshSummary(
    val albumsAsked: Int,
    val albumsFailed: Int
)
