/*
 * Renders a logout button's content: an icon, a fixed gap and a text label, all in the theme's
 * error color.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

@Composable
internal fun LogoutButtonContent(vm: ProfileViewModel, rowScope: RowScope) {
    Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(Dimens.iconSm), tint = MaterialTheme.colorScheme.error)
    Spacer(Modifier.width(6.dp))
    // The label is chosen from vm.loggingOut on each recomposition, so it shows the in-progress
    // text while logout runs and switches back when the flag clears.
    Text(if (vm.loggingOut) "退出中…" else "退出登录", color = MaterialTheme.colorScheme.error, style = AppType.body)
}
