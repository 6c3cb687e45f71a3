package com.altalin.ui.debug

/**
 * Debug album row; as a data class, equality compares every field.
 */
data class DebugAlbumUi(
    val id: Long,
    val name: String,
    val syncKeyShort: String,
    val photoCount: Int,
    val isSharedWithFamily: Boolean,
    /** Non-null => we left this album; value is a relative-time stamp string. */
    val leftRelative: String?,
)
