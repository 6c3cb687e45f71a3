package com.altalin.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides the global [GridColumnsController] to the Compose tree. There is no default:
 * a missing provider fails loud instead of silently swapping in a stub.
 */
val LocalGridColumnsController: ProvidableCompositionLocal<GridColumnsController> = staticCompositionLocalOf<GridColumnsController> {
    // This is a static local, so replacing the provided controller recomposes the whole subtree.
    // Column changes are still observed through the controller's own state.
    error("LocalGridColumnsController not provided — GridColumnsController must be provided above any screen calling rememberGridColumns()")
}
