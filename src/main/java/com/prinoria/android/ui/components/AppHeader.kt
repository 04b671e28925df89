package com.prinoria.android.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.prinoria.android.data.model.User

/** The top bar: AppHeaderBoxContent, measured against the width it is given. */
@Composable
fun AppHeader(
    user: User,
    darkTheme: Boolean,
    onHelp: () -> Unit,
    onToggleTheme: () -> Unit,
    onFriends: () -> Unit,
    onActivity: () -> Unit,
    onAccount: () -> Unit,
    onPrinoRia: () -> Unit,
    invitationCount: Int,
) {
    val content = AppHeaderBoxContent(
        onHome = onPrinoRia,
        onHelp = onHelp,
        isDarkTheme = darkTheme,
        onToggleTheme = onToggleTheme,
        onActivity = onActivity,
        onAccount = onAccount,
        pendingInviteCount = invitationCount,
        onFriends = onFriends,
        currentUser = user,
    )
    Surface(color = MaterialTheme.colorScheme.surface) {
        BoxWithConstraints(Modifier.fillMaxWidth().statusBarsPadding()) { content(this) }
    }
}

/** An icon button whose content description is its label; active ones take the primary colour. */
@Composable
fun HeaderAction(icon: ImageVector, label: String, onClick: () -> Unit, active: Boolean = false) {
    IconButton(
        onClick = onClick,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        Icon(icon, contentDescription = label)
    }
}
