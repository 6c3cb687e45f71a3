/*
 * Pairs a group's id with its name, one per group in the picker.
 */
package com.altalin.ui.family

data class GroupOption(
    val id: Long,
    val name: String,
)
