package com.altalin.ui.tour

/**
 * One step of the guided tour. A non-null [route] switches to that screen; a null route
 * spotlights the target registered under [id] on the screen already showing.
 */
data class CoachMarkStep(
    val id: String,
    val route: String?,
    val title: String,
    val body: String,
)
