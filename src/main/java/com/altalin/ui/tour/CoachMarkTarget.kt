package com.altalin.ui.tour

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/** Registers this element's bounds as the tour spotlight target [id] while it is on screen. */
fun Modifier.coachMarkTarget(id: String): Modifier = composed {
    val controller = LocalCoachMarkController.current
    DisposableEffect(controller, id) {
        onDispose { controller.unregisterTarget(id) }
    }
    onGloballyPositioned { controller.registerTarget(id, it.boundsInRoot()) }
}
