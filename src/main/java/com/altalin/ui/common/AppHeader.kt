/*
 * Draws the top app header: a centered two-color wordmark and, optionally, a button at the right
 * edge that switches the grid column count. The toggle reads its controller from
 * LocalGridColumnsController, so a provider must sit above the header whenever the toggle is
 * shown. The icon and its accessibility label both follow the current column count, so they
 * describe the switch a tap would make.
 */
package com.altalin.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.altalin.R
import com.altalin.ui.theme.Fredoka
import com.altalin.ui.theme.AltaLinAccentColor
import com.altalin.ui.theme.AltaLinAccentSecondary
import com.altalin.ui.theme.materialSymbolsIcons

@Composable
fun AppHeader(showGridToggle: Boolean = false) {
    // statusBarsPadding keeps the content below the status bar, and the Box lets the wordmark stay
    // centered while the button aligns to the end on its own.
    Box(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        AltaLinWordmark()

        if (showGridToggle) {
            // The controller is read only inside this branch, so headers without the toggle need
            // no provider.
            val gridColumns = LocalGridColumnsController.current
            // With 2 columns this is true, and with 3 or more it is false.
            val switchToThree = gridColumns.columns < 3
            val desc = stringResource(
                if (switchToThree) R.string.grid_columns_switch_to_3 else R.string.grid_columns_switch_to_2,
            )
            // The click only calls toggle, and the changed column count recomposes this header,
            // which picks the glyph and label again.
            IconButton(onClick = { gridColumns.toggle() }, modifier = Modifier.align(Alignment.CenterEnd)) {
                Text(
                    // Glyph codepoints rendered with the Material Symbols font
                    text = if (switchToThree) "\ue9b0" else "\ue8f0",
                    fontFamily = materialSymbolsIcons,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.semantics { contentDescription = desc },
                )
            }
        }
    }
}

@Composable
fun AltaLinWordmark(style: TextStyle = MaterialTheme.typography.titleLarge) {
    Text(
        text = buildAnnotatedString {
            // Each half of the wordmark gets its own accent color through a separate span.
            withStyle(SpanStyle(color = AltaLinAccentColor)) { append("Pix") }
            withStyle(SpanStyle(color = AltaLinAccentSecondary)) { append("Tribu") }
        },
        fontFamily = Fredoka,
        style = style,
    )
}
