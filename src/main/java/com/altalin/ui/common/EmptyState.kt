/*
 * Renders a centered placeholder: a Box filling the caller's space centers a width-capped Column
 * that stacks a decorative illustration above the message, with gaps coming from paddings rather
 * than spacers.
 */
package com.altalin.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Empty-state used across screens. An illustration sits on top (default 78% of the
 * available width, in a 3:2 frame) followed by the centered message, which always reserves
 * at least three lines.
 */
@Composable
fun EmptyState(
    @DrawableRes illustration: Int,
    message: String,
    modifier: Modifier = Modifier,
    illustrationWidth: Float = 0.78f,
) {
    // Padding follows fillMaxSize, so the Box still fills the whole area and the 24dp inset only
    // narrows the space the Column is centered in.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 420dp cap also bounds the illustration fraction: on a wide screen 0.78 × 420 ≈
        // 328dp.
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Padding comes after aspectRatio, so the 20dp gap is carved out of the 3:2 frame: a
            // 328dp width gives a 219dp frame with about 199dp left for the drawable.
            Image(
                painter = painterResource(illustration),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth(illustrationWidth)
                    .aspectRatio(1.5f)
                    .padding(bottom = 20.dp),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                minLines = 3,
            )
        }
    }
}
