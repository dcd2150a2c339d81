/*
 * Reusable Compose building blocks for list and settings screens: section headings with an
 * optional action link, stat tiles, a capacity bar, grouped settings rows with dividers, a promo
 * card and a segmented selector. Each composable holds no state of its own. Callers pass text,
 * values and click callbacks, and the components read only MaterialTheme colors plus the shared
 * AppShapes, AppType and Dimens tokens. SettingsGroup is a bordered container suited to holding
 * SettingsRow items separated by RowDivider. SegmentedRow leaves the selected index to the caller,
 * who must feed the new index back through selected for the highlight to move.
 */
package com.jalsavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * Heading row for a list section: an accent capsule, the title filling the remaining width, and an
 * optional tappable action pushed to the trailing edge.
 */
@Composable
fun SectionTitle(
    text: String,
    action: String? = null,
    onAction: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Dimens.space5, bottom = Dimens.space2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 标题左侧加一段品牌色胶囊
        Box(
            modifier = Modifier
                .size(width = 3.dp, height = 14.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.85f))
        )
        Spacer(modifier = Modifier.width(Dimens.space2))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = AppType.title,
            color = MaterialTheme.colorScheme.onBackground
        )
        // Both the label and the callback must be non-null. With only one of them the action is
        // not drawn at all, so a label without a handler never appears as dead text.
        if (action != null && onAction != null) {
            // Clipping to the chip shape before clickable keeps the ripple inside the rounded
            // outline. Because padding comes after clickable, the padded area is part of the touch
            // target.
            Text(
                text = action,
                modifier = Modifier
                    .clip(AppShapes.chip)
                    .clickable(onClick = onAction)
                    .padding(horizontal = Dimens.space2, vertical = Dimens.space1),
                style = AppType.caption,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Small card stacking an icon, a value and a label. The caller's modifier is applied first, so a
 * width or weight set by a parent row takes effect before the clip, background and border.
 */
@Composable
fun StatTile(
    icon: ImageVector,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary
) {
    Column(
        modifier = modifier
            .clip(AppShapes.cardSmall)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
            .border(Dimens.border, MaterialTheme.colorScheme.outline.copy(alpha = 0.6f), AppShapes.cardSmall)
            .padding(horizontal = Dimens.space3, vertical = Dimens.space3)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(Dimens.iconSm), tint = tint)
        Spacer(modifier = Modifier.height(Dimens.space2))
        // The value is held to one line with an ellipsis, while the label below is cut to one line
        // without one.
        Text(
            text = value,
            style = AppType.stat,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = label,
            style = AppType.micro,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
    }
}

// 容量进度条：按已用/总量的比例填充；
// 超过阈值时颜色递进（橙 → 错误红）
@Composable
fun CapacityBar(
    usedKb: Double,
    totalKb: Double,
    modifier: Modifier = Modifier,
    showNumbers: Boolean = true
) {
    // The ratio is clamped to 0..1, so usage above the total fills the bar exactly once. A zero or
    // negative total yields an empty bar instead of dividing by it. Example: 900 of 1000 KB gives
    // 0.9.
    val ratio = if (totalKb <= 0.0) 0f else (usedKb / totalKb).toFloat().coerceIn(0f, 1f)
    // toInt truncates, so a ratio of 0.999 shows as 99% and keeps the non-error color. Only a full
    // or overfilled bar reaches 100.
    val percent = (ratio * 100).toInt()
    // The thresholds work on the truncated percent. 84.9% stays primary, 85% to 99% uses the fixed
    // warning color, and 100% switches to the theme error color.
    val barColor = when {
        percent >= 100 -> MaterialTheme.colorScheme.error
        percent >= 85 -> Color(0xFFF59E0B)
        else -> MaterialTheme.colorScheme.primary
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "容量",
                style = AppType.micro,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "$percent%",
                style = AppType.micro,
                fontWeight = FontWeight.SemiBold,
                color = barColor
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // The track is a full-width rounded box. The inner box fills the fraction ratio of it, so
        // at ratio 0 the fill has no width and only the track shows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.55f))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = ratio)
                    .height(6.dp)
                    .clip(CircleShape)
                    .background(barColor)
            )
        }
        // Used and total are passed separately through formatSizeKb. The line is shown even when
        // the total is zero, so the raw values stay visible while the percentage reads 0%.
        if (showNumbers) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "${formatSizeKb(usedKb)} / ${formatSizeKb(totalKb)}",
                style = AppType.micro,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Rounded, bordered surface column that runs its children in ColumnScope, so rows inside can use
 * weight and alignment. It adds no spacing between children, leaving separators to the caller.
 */
@Composable
fun SettingsGroup(
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(MaterialTheme.colorScheme.surface)
            .border(Dimens.border, MaterialTheme.colorScheme.outline.copy(alpha = 0.75f), AppShapes.card)
            .padding(vertical = Dimens.space1),
        content = content
    )
}

/**
 * Full-width clickable row with a tinted icon badge, a label taking the spare width, an optional
 * value and a trailing chevron. Because clickable comes before padding, the whole row including
 * its padding is the touch target.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    label: String,
    value: String? = null,
    tint: Color = MaterialTheme.colorScheme.primary,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Dimens.space4, vertical = Dimens.space3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge background reuses the tint at 12% alpha, so the icon and its backdrop always
        // match.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(AppShapes.chip)
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(Dimens.iconSm), tint = tint)
        }
        Spacer(modifier = Modifier.width(Dimens.space3))
        Text(
            text = label,
            style = AppType.body,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )
        // Blank values are treated like null. An empty or whitespace-only string neither shows nor
        // adds the gap before the chevron.
        if (!value.isNullOrBlank()) {
            Text(
                text = value,
                style = AppType.micro,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.width(Dimens.space1))
        }
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(Dimens.iconXs),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        )
    }
}

// 信息提示类卡片
@Composable
fun PromoCard(
    title: String,
    description: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The entire card is one click target. The action text at the end is only a visual label with
    // no handler of its own.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
            .border(Dimens.border, MaterialTheme.colorScheme.primary.copy(alpha = 0.28f), AppShapes.card)
            .clickable(onClick = onClick)
            .padding(Dimens.space4),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(Dimens.iconMd),
                tint = MaterialTheme.colorScheme.primary
            )
        }
        Spacer(modifier = Modifier.width(Dimens.space3))
        // The text column takes weight 1f, so a long title or description narrows itself instead
        // of pushing the action text out of the card. The description wraps to at most two lines
        // before the ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = AppType.bodyStrong, color = MaterialTheme.colorScheme.onSurface)
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = description,
                style = AppType.micro,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(modifier = Modifier.width(Dimens.space2))
        Text(
            text = action,
            style = AppType.caption,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary
        )
    }
}

@Composable
fun RowDivider() {
    // Hairline of border thickness, inset 60.dp from the start and by space4 at the end, so it
    // sits between rows rather than spanning the full width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = Dimens.space4)
            .height(Dimens.border)
            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.6f))
    )
}

/**
 * Equal-width segments, one per item. The index equal to selected gets a surface background and
 * semibold text, and a selected value outside the item range highlights nothing. Tapping calls
 * onSelect with the index even when that segment is already selected.
 */
@Composable
fun SegmentedRow(
    items: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.cardSmall)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top
    ) {
        items.forEachIndexed { index, item ->
            val isSelected = index == selected
            val background = if (isSelected) MaterialTheme.colorScheme.surface else Color.Transparent
            // weight(1f) on each segment splits the width evenly regardless of label length. Clip
            // comes before background, so the selected fill takes the small button shape.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(AppShapes.buttonSmall)
                    .background(background)
                    .clickable { onSelect(index) }
                    .padding(vertical = Dimens.space2),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = item,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    style = AppType.caption,
                    color = if (isSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
