/*
 * A group id and name, compared by value as a data class.
 */
package com.altalin.ui.albums

data class ShareTargetGroup(val id: Long, val name: String)
