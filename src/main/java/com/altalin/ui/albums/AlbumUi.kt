/*
 * Display values for one album; the group fields default to null.
 */
package com.altalin.ui.albums

data class AlbumUi(
    val id: Long,
    val name: String,
    val photoCount: Int,
    val coverContentUri: String?,
    val sharedWithCount: Int,
    val groupId: Long? = null,
    val groupName: String? = null,
)
