/*
 * An album id and name, plus a group name defaulting to null.
 */
package com.altalin.ui.albums

data class ShareTargetAlbum(val id: Long, val name: String, val groupName: String? = null)
