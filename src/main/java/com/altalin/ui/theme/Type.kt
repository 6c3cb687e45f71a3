/*
 * Defines three font families from bundled font resources and builds the Material typography by
 * copying each default style with only its font family changed. Display, headline and title styles
 * use Fredoka, while body and label styles use Manrope.
 */
package com.altalin.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.altalin.R

/** The rounded brand font, used for the wordmark, display and title styles. */
val Fredoka = FontFamily(Font(R.font.fredoka))

/** Body and label text. */
val Manrope = FontFamily(Font(R.font.manrope))

/** Material Symbols Outlined: icons drawn as `Text(glyph, fontFamily = materialSymbolsIcons)`. */
val materialSymbolsIcons = FontFamily(Font(R.font.material_symbols_outlined))

/**
 * The default Material type scale, so sizes, weights and line heights stay Material's own.
 */
private val base = Typography()

private fun TextStyle.fredoka() = copy(fontFamily = Fredoka)

private fun TextStyle.manrope() = copy(fontFamily = Manrope)

/**
 * All fifteen styles are overridden; any style left out would fall back to the default font.
 */
internal val AltaLinTypography = Typography(
    displayLarge = base.displayLarge.fredoka(),
    displayMedium = base.displayMedium.fredoka(),
    displaySmall = base.displaySmall.fredoka(),
    headlineLarge = base.headlineLarge.fredoka(),
    headlineMedium = base.headlineMedium.fredoka(),
    headlineSmall = base.headlineSmall.fredoka(),
    titleLarge = base.titleLarge.fredoka(),
    titleMedium = base.titleMedium.fredoka(),
    titleSmall = base.titleSmall.fredoka(),
    bodyLarge = base.bodyLarge.manrope(),
    bodyMedium = base.bodyMedium.manrope(),
    bodySmall = base.bodySmall.manrope(),
    labelLarge = base.labelLarge.manrope(),
    labelMedium = base.labelMedium.manrope(),
    labelSmall = base.labelSmall.manrope(),
)
