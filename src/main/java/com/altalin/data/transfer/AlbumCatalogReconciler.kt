package com.altalin.data.transfer

import com.altalin.domain.transfer.AlbumCatalogEntry

/**
 * Applies an incoming album catalog. Two duties:
 * - [applyRenames]: converge stored album names with the announced ones.
 * - [selectPullable]: return which of the offered sync keys should
 *   actually be pulled.
 */
interface AlbumCatalogReconciler {
    /**
     * Returns sync keys, not entries. An empty list means none of the offered albums is pulled.
     */
    suspend fun selectPullable(entries: List<AlbumCatalogEntry>): List<String>
    suspend fun applyRenames(entries: List<AlbumCatalogEntry>)
}
