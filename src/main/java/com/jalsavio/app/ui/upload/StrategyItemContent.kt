/*
 * Draws one strategy as a clickable chip in a lazy list. The chip is marked selected when its id
 * equals the view model's strategyId. Selected chips tint the background, border and text with the
 * primary color, while other chips use muted surface, outline and onSurfaceVariant colors.
 * Clicking a chip calls selectStrategy with its id.
 */
package com.jalsavio.app.ui.upload

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jalsavio.app.data.StrategyItem
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

internal class StrategyItemContent(
    private val items: List<StrategyItem>,
    private val vm: UploadViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // Selection is tested only by id, so two items sharing an id would both show as
        // selected.
        val selected = vm.strategyId == item.id
        val colorScheme = MaterialTheme.colorScheme
        // The selected fill stays faint at 14% alpha while its border is stronger at 55%,
        // which keeps the chip readable.
        val background = if (selected) colorScheme.primary.copy(alpha = 0.14f) else colorScheme.surfaceVariant.copy(alpha = 0.6f)
        val borderColor = if (selected) colorScheme.primary.copy(alpha = 0.55f) else colorScheme.outline.copy(alpha = 0.6f)
        val textColor = if (selected) colorScheme.primary else colorScheme.onSurfaceVariant
        // Clip comes before background so the fill follows the chip shape, and clickable sits
        // before padding so the tap area includes the padding.
        Box(
            modifier = Modifier
                .clip(AppShapes.chip)
                .background(background)
                .border(Dimens.border, borderColor, AppShapes.chip)
                .clickable(onClick = SelectStrategyAction(vm, item))
                .padding(horizontal = Dimens.space3, vertical = Dimens.space2),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = item.name,
                color = textColor,
                style = AppType.micro
            )
        }
    }
}
