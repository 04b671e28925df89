/*
 * Draws a top app bar row with a clickable brand logo on the left and a cluster of action buttons
 * and an avatar on the right. Its invoke operator takes the BoxWithConstraintsScope of the
 * enclosing box, and the available width decides whether the logo text fits. Each control only
 * forwards its tap to the matching callback.
 */
package com.prinoria.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.prinoria.android.data.model.User

/**
 * All nine constructor values are read-only, so a new theme, invite count or user shows up only
 * when a new instance is built and invoked.
 */
@Suppress("FunctionName")
internal class AppHeaderBoxContent(
    private val onHome: () -> Unit,
    private val onHelp: () -> Unit,
    private val isDarkTheme: Boolean,
    private val onToggleTheme: () -> Unit,
    private val onActivity: () -> Unit,
    private val onAccount: () -> Unit,
    private val pendingInviteCount: Int,
    private val onFriends: () -> Unit,
    private val currentUser: User
) {
    /**
     * The scope is a plain parameter rather than a receiver, so the caller passes its
     * BoxWithConstraints scope in. For example, a maxWidth of 360.dp is below 390.dp and gives
     * compact = true.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Narrow screens hide the logo label
        val compact = scope.maxWidth < 390.dp
        // SpaceBetween pushes the logo to the start and the action cluster to the end of a fixed
        // 54.dp bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Box(
                modifier = Modifier.clickable(onClick = onHome),
                contentAlignment = Alignment.TopStart
            ) {
                // The size 32 is passed as a plain Int, and showText is false whenever compact is
                // true.
                BrandLogo(size = 32, showText = !compact)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Help is passed active = true and Friends active = false, while Theme and
                // Activity fall back to HeaderAction's default.
                HeaderAction(Icons.Outlined.HelpOutline, "Help", onClick = onHelp, active = true)
                // The icon shows the mode a tap switches to: in dark theme it shows the light-mode
                // icon.
                HeaderAction(
                    icon = if (isDarkTheme) Icons.Default.LightMode else Icons.Outlined.DarkMode,
                    label = "Theme",
                    onClick = onToggleTheme
                )
                // The badge appears only for counts above zero, so 3 shows "3" while 0 or a
                // negative count shows none.
                BadgedBox(
                    badge = {
                        if (pendingInviteCount > 0) {
                            Badge { Text(pendingInviteCount.toString()) }
                        }
                    }
                ) {
                    HeaderAction(Icons.Outlined.PersonAdd, "Friends", onClick = onFriends, active = false)
                }
                HeaderAction(Icons.Outlined.MonitorHeart, "Activity", onClick = onActivity)
                // The 36.dp avatar tile has rounded corners and a 1.dp outline, and tapping it
                // calls onAccount.
                Surface(
                    modifier = Modifier
                        .size(36.dp)
                        .clickable(onClick = onAccount),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // Shows the first character of the name, uppercased, so "ada"
                        // becomes "A". An empty name gives an empty string, leaving the avatar
                        // blank instead of throwing.
                        Text(
                            currentUser.name.firstOrNull()?.uppercaseChar()?.toString().orEmpty(),
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}
