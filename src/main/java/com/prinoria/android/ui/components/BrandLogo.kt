/*
 * Draws the brand mark as one vertically centred row: the launcher icon, optionally followed by a
 * bold two-colour wordmark.
 */
package com.prinoria.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinoria.android.R
import com.prinoria.android.ui.theme.Emerald600

/**
 * size is in dp and sets both the width and height of the icon, so the default of 36 gives a 36×36
 * dp image; showText = false leaves the icon alone in the row.
 */
@Composable
fun BrandLogo(
    modifier: Modifier = Modifier,
    size: Int = 36,
    showText: Boolean = true
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Logo image
        Image(
            painter = painterResource(id = R.mipmap.ic_launcher),
            contentDescription = "PrinoRia",
            modifier = Modifier.size(size.dp)
        )
        if (showText) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Two-tone brand text: "Equi" + "Trek" in emerald
                val annotatedText = buildAnnotatedString {
                    // The first part takes the theme's onSurface colour, so it follows light and
                    // dark schemes, while the second part keeps the fixed Emerald600 colour in
                    // both.
                    withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) {
                        append("Equi")
                    }
                    withStyle(SpanStyle(color = Emerald600)) {
                        append("Trek")
                    }
                }
                // Starts from the theme's titleLarge style and overrides only the weight and a
                // slight negative letter spacing, so the size and font family still come from the
                // theme.
                Text(
                    text = annotatedText,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.5).sp
                    )
                )
            }
        }
    }
}
