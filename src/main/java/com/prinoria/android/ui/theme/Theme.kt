/*
 * Defines the app's named colors and picks one of two Material 3 color schemes from a flag the
 * caller supplies. Each scheme sets only primary, onPrimary, secondary and error, so every other
 * color role keeps the library's default for light or dark.
 */
package com.prinoria.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Emerald50 = Color(0xFFECFDF5)
val Emerald500 = Color(0xFF10B981)
val Emerald600 = Color(0xFF059669)
val Emerald700 = Color(0xFF047857)
val Rose600 = Color(0xFFE11D48)

// Friends screen palette: a light card on a light field, with dark text, in either theme.
val PrinoRiaBlue = Color(0xFF2563EB)
val PrinoRiaBorder = Color(0xFFD1D5DB)
val PrinoRiaCard = Color(0xFFFFFFFF)
val PrinoRiaDim = Color(0xFF6B7280)
val PrinoRiaInput = Color(0xFFF3F4F6)
val PrinoRiaOrange = Color(0xFFEA580C)
val PrinoRiaTeal = Color(0xFF0F766E)
val PrinoRiaTealFaint = Color(0xFFCCFBF1)
val PrinoRiaText = Color(0xFF111827)
val StatusConfirmed = Color(0xFF15803D)

private val LightColors = lightColorScheme(
    primary = Emerald600,
    onPrimary = Color.White,
    secondary = PrinoRiaTeal,
    error = Rose600,
)

private val DarkColors = darkColorScheme(
    primary = Emerald500,
    onPrimary = Color.Black,
    secondary = PrinoRiaTealFaint,
    error = Color(0xFFFB7185),
)

@Composable
fun PrinoRiaTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // darkTheme is passed in, not read from the system setting here, so the caller decides which
    // scheme applies.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
