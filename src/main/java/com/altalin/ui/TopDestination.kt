/*
 * Lists the top-level navigation destinations, each pairing a route string with a string-resource
 * label and a glyph string.
 */
package com.altalin.ui

import androidx.annotation.StringRes
import com.altalin.R

internal enum class TopDestination(
    val route: String,
    @param:StringRes val labelRes: Int,
    val glyph: String,
) {
    GALLERY(route = "gallery", labelRes = R.string.nav_gallery_label, glyph = "\uE413"),
    ALBUMS(route = "albums", labelRes = R.string.nav_albums_label, glyph = "\uE431"),
    FAMILY(route = "family", labelRes = R.string.nav_family_label, glyph = "\uEA21"),
}
