package com.altalin.ui.family

/** A member's presence. */
sealed class Presence {
    /** Currently in the app. */
    data object ActiveNow : Presence()

    /** Away from the app. */
    data object Away : Presence()

    /** Last seen this many whole days ago. */
    data class LastSeen(val days: Long) : Presence()

    /** Never seen. */
    data object NeverSeen : Presence()
}
