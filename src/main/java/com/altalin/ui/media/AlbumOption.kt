/*
 * Immutable value holding one album choice, with optional group name defaulting to null.
 */
package com.altalin.ui.media

data class AlbumOption(
    val id: Long,
    val name: String,
    val groupName: String? = null,
)
