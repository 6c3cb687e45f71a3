/*
 * A group id and name pair, where both may be null.
 */
package com.altalin.ui.albums

data class GroupTab(val id: Long?, val name: String?)
