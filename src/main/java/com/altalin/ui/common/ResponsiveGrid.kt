package com.altalin.ui.common

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Colonnes de grille adaptatives pour les grilles de photos. Le nombre dépend du
 * breakpoint screenWidthDp ; le réglage utilisateur (`LocalGridColumnsController`) ne
 * s'applique que pour le cas <600dp (sur les écrans plus larges, il n'a aucun effet).
 */
@Composable
fun rememberGridColumns(): GridCells {
    val screenWidth = LocalConfiguration.current.screenWidthDp
    val userPreferredColumns = LocalGridColumnsController.current.columns
    val columnCount = when {
        // A 411dp phone uses the preference, 700dp gets 3 columns and 1000dp gets 4. The
        // preference is read on every width, so a toggle recomposes wide screens too.
        screenWidth < 600 -> userPreferredColumns  // contrôle actif uniquement ici
        screenWidth < 840 -> 3
        else -> 4
    }
    return GridCells.Fixed(columnCount)
}
