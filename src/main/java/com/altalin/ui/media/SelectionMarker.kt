/*
 * Draws a media tile's selection indicator as a 22dp circle with a white 2dp ring. The fill is the
 * theme primary when selected and a translucent black otherwise, and a check icon tinted onPrimary
 * appears only when selected.
 */
package com.altalin.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Round check mark in a tile corner: filled with a tick when [selected], an empty ring otherwise. */
@Composable
fun SelectionMarker(selected: Boolean, modifier: Modifier = Modifier) {
    // Background comes before border in the chain, so the white ring is drawn on top of the fill's
    // edge.
    Box(
        modifier = modifier
            .size(22.dp)
            .background(
                if (selected) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.2f),
                CircleShape,
            )
            .border(2.dp, Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            // The 3dp padding keeps the tick inside the ring, and with a null contentDescription
            // the tick is not announced on its own.
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier.padding(3.dp),
            )
        }
    }
}
