/*
 * The console-style pieces the ticket screen draws with: a bordered surface for cards, a small
 * status badge, and the alert / info colours of the request views.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalsavio.app.ui.theme.AppColors
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/** 工单视图的提醒色与信息色。 */
internal object RequestUi {
    /**
     * Alert reuses the app's danger colour, so it follows any change to that theme value.
     */
    val alert = AppColors.danger
    /**
     * Info is a fixed colour and does not change with the colour scheme.
     */
    val info = Color(0xFF165DFF)
}

/** 描边卡片；padding 为内容内边距。 */
@Composable
internal fun ConsoleSurface(modifier: Modifier = Modifier, padding: Dp = Dimens.cardPadding, content: @Composable () -> Unit) {
    // The padding goes on an inner Box, so the border and shape stay at the surface's outer edge
    // and only the content is inset.
    Surface(
        modifier = modifier,
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(Dimens.border, MaterialTheme.colorScheme.outlineVariant),
    ) { Box(Modifier.padding(padding)) { content() } }
}

/** 小角标：background 为底色，文字默认取与底色相衬的颜色。 */
@Composable
internal fun StatusBadge(
    text: String,
    background: Color = MaterialTheme.colorScheme.surfaceVariant,
    color: Color = if (background.luminance() < 0.5f) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // With the default colour, the text follows the background: 0xFF165DFF has a luminance of
    // about 0.15, below 0.5, so it gets white text, while a light background gets
    // onSurfaceVariant.
    Surface(shape = AppShapes.chip, color = background) {
        Text(text, style = AppType.label, color = color, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
