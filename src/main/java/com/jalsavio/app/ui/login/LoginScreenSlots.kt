/*
 * Holds reusable composable slot contents for the login screen as top-level lambda values, built
 * from the app's theme sizes and text styles.
 */
package com.jalsavio.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * The RowScope receiver lets this fill a Row-based slot. It shows an iconSm browser icon, a space2
 * gap, then the "browser quick login" label, all in onSurface.
 */
internal val BrowserLoginButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.OpenInBrowser, null, Modifier.size(Dimens.iconSm), tint = MaterialTheme.colorScheme.onSurface)
    Spacer(modifier = Modifier.width(Dimens.space2))
    Text("浏览器快捷登录", color = MaterialTheme.colorScheme.onSurface, style = AppType.bodyStrong)
}

/**
 * A single caption-style "forgot password?" text in the primary colour, for a Row-based slot.
 */
internal val ForgotPasswordButtonContent: @Composable RowScope.() -> Unit = {
    Text("忘记密码？", color = MaterialTheme.colorScheme.primary, style = AppType.caption)
}

/**
 * Has no receiver, so it fits plain slots. It shows a caption-style "result" label.
 */
internal val ResultLabel: @Composable () -> Unit = {
    Text("结果", style = AppType.caption)
}

/**
 * A primary-tinted refresh icon. Its content description, "change question", is what accessibility
 * services announce, since no visible text accompanies it.
 */
internal val RefreshCaptchaIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, "换一题", Modifier.size(Dimens.iconMd), tint = MaterialTheme.colorScheme.primary)
}
