package com.altalin.ui.common

import androidx.annotation.DrawableRes
import com.altalin.R

/**
 * Enumeration of the 5 mascot avatars, each with a stable `id` and its matching drawable.
 */
enum class MascotAvatar(val id: String, @DrawableRes val drawableRes: Int) {
    /**
     * The ids are what gets persisted. Renaming one, or giving two entries the same id, makes
     * stored values fall back to DEFAULT or to the first match.
     */
    BLUE("blue", R.drawable.ic_mascot_blue),
    CORAL("coral", R.drawable.ic_mascot_coral),
    GOLD("gold", R.drawable.ic_mascot_gold),
    VIOLET("violet", R.drawable.ic_mascot_violet),
    TEAL("teal", R.drawable.ic_mascot_teal);

    companion object {
        /** Default avatar if no preference is stored. */
        val DEFAULT: MascotAvatar = BLUE

        /**
         * Maps a stored `id` back to an avatar, falling back to [DEFAULT] for any
         * unknown/corrupted value.
         */
        fun fromId(id: String?): MascotAvatar =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
