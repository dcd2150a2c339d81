/*
 * Renders the eye icon at the end of a password field. The visibility flag is fixed when the
 * object is built, so a new instance is needed whenever the flag changes.
 */
package com.jalsavio.app.ui.login

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalsavio.app.ui.theme.Dimens

internal class AuthFieldTrailingIcon(private val passwordVisible: Boolean) {
    @Composable
    operator fun invoke() {
        // A shown password gets the crossed-out eye, which signals that a tap would hide it. The
        // description on the next line follows the same flag.
        val visIcon = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility
        // 尾部眼睛图标的描述随可见状态切换
        val visDesc = if (passwordVisible) "隐藏密码" else "显示密码"
        Icon(
            visIcon,
            contentDescription = visDesc,
            modifier = Modifier.size(Dimens.iconSm),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
