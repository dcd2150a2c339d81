/*
 * Compose building blocks for list and grid screens: a pull-to-refresh wrapper, shimmering
 * skeleton placeholders, a generic switch between loading, error, empty and content states, a
 * paging footer and a section header. StateContent chooses one branch from its loading flag, error
 * text and item list. A non-empty list always wins, so a reload or error on data that is already
 * shown keeps the content visible. Every skeleton block paints itself with shimmerBrush. Callers
 * own all state: they flip refreshing, loading and hasMore, and react through the callbacks.
 */
package com.jalsavio.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

import kotlinx.coroutines.delay

/**
 * 下拉刷新容器：内容整体可下拉，松手回调 [onRefresh]（由调用方置 refreshing 并重新加载）。
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RefreshableBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The refreshing flag is passed on every recomposition, so the indicator follows the caller's
    // value. onRefresh only fires when a pull is released past the threshold, and the spinner
    // keeps turning only while the caller holds refreshing true.
    val state = rememberPullRefreshState(refreshing = refreshing, onRefresh = onRefresh)
    // The pullRefresh modifier receives drag deltas through nested scrolling, so the pull gesture
    // only reaches it when the content contains a scrollable child.
    Box(modifier = modifier.pullRefresh(state), contentAlignment = Alignment.TopStart) {
        content()
        // The indicator is declared after content, so it draws on top of the content at the top
        // centre.
        PullRefreshIndicator(
            refreshing = refreshing,
            state = state,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary,
            scale = true,
        )
    }
}

/** 骨架占位用的闪烁渐变画刷。 */
@Composable
private fun shimmerBrush(): Brush {
    // Every call creates its own infinite transition, so each placeholder block runs a separate
    // animation. They share the same spec, so they move roughly in step.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The offset moves linearly from 0 to 900 px over 1100 ms, then jumps back to 0.
    val offset by transition.animateFloat(
        initialValue = 0f,
        targetValue = 900f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer-offset",
    )
    val base = MaterialTheme.colorScheme.surfaceVariant
    val highlight = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)
    // The gradient spans 340 px and ends at offset, with the highlight at its midpoint. Outside
    // that span the colour clamps to base. For example, at offset 450 the band covers 110–450 px
    // and is brightest at 280. Coordinates are in each block's own drawing space.
    return Brush.linearGradient(
        colors = listOf(base, highlight, base),
        start = Offset(offset - 340f, 0f),
        end = Offset(offset, 0f),
    )
}

/**
 * A rounded bar whose width is fraction of the available width, shown with the shimmer.
 */
@Composable
private fun ShimmerBar(fraction: Float, barHeight: Dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth(fraction)
            .height(barHeight)
            .clip(RoundedCornerShape(Dimens.space1))
            .background(shimmerBrush()),
    )
}

/** 列表首屏骨架：圆角方块封面 + 两行文字占位。 */
@Composable
fun SkeletonList(rows: Int = 4, modifier: Modifier = Modifier) {
    // Each row draws a 52 dp square cover and two text bars of different widths, followed by a
    // gap.
    Column(modifier = modifier.padding(Dimens.pagePadding)) {
        repeat(rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Dimens.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(AppShapes.cardSmall)
                        .background(shimmerBrush()),
                )
                Spacer(Modifier.width(Dimens.space3))
                // The weight lets the bar column take whatever width remains after the cover and
                // the spacer.
                Column(modifier = Modifier.weight(1f)) {
                    ShimmerBar(fraction = 0.62f, barHeight = 14.dp)
                    Spacer(Modifier.height(Dimens.space2))
                    ShimmerBar(fraction = 0.38f, barHeight = 11.dp)
                }
            }
            Spacer(Modifier.height(Dimens.space2))
        }
    }
}

/** 网格首屏骨架：封面 + 标题条。 */
@Composable
fun SkeletonGrid(cells: Int = 6, columns: Int = 2, modifier: Modifier = Modifier) {
    // The column count is clamped to 1–6, so zero or negative input still draws one column.
    val cols = columns.coerceIn(1, 6)
    // Cell height shrinks as the column count grows. Both 1 and 6 columns fall into else, so they
    // get 52 dp.
    val cellHeight = when (cols) { 2 -> 140.dp; 3 -> 100.dp; 4 -> 76.dp; 5 -> 62.dp; else -> 52.dp }
    Column(modifier = modifier.padding(Dimens.pagePadding)) {
        // This is ceiling division. With 7 cells and 3 columns it gives 3 rows, and cells = 0
        // gives no rows.
        val rowCount = (cells + cols - 1) / cols
        repeat(rowCount) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.gridGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Every row is filled to cols cells, so the last row is not trimmed: 7 cells in 3
                // columns draw 9 placeholders.
                repeat(cols) {
                    Column(modifier = Modifier.weight(1f)) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(cellHeight)
                                .clip(AppShapes.cardSmall)
                                .background(shimmerBrush()),
                        )
                        Spacer(Modifier.height(Dimens.space2))
                        ShimmerBar(fraction = 0.8f, barHeight = 12.dp)
                    }
                }
            }
            Spacer(Modifier.height(Dimens.gridGap))
        }
    }
}

/**
 * 异步内容容器：统一处理 加载 / 错误 / 空 三态。
 * - loading ：首屏无数据时显示 [skeleton]
 * - error   ：文案 + 重试按钮
 * - empty   ：插画 + 标题 + 说明 + CTA
 */
@Composable
fun <T> StateContent(
    loading: Boolean,
    error: String?,
    items: List<T>,
    emptyText: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    emptyDescription: String? = null,
    emptyIcon: ImageVector = Icons.Default.Inbox,
    emptyActionLabel: String? = null,
    onEmptyAction: (() -> Unit)? = null,
    // 默认骨架：列表形态
    skeleton: @Composable () -> Unit = { SkeletonList() },
    content: @Composable (List<T>) -> Unit,
) {
    // loading 超过 8s 未返回 → 在骨架之上叠加"网络较慢"提示，不取代骨架。
    var slow by remember { mutableStateOf(false) }
    // The effect is keyed on loading, so it restarts whenever loading changes and clears slow
    // first. While loading stays true it waits 8 s and then sets slow. If loading turns false, the
    // pending delay is cancelled.
    LaunchedEffect(loading) {
        slow = false
        if (loading) { delay(8_000); slow = true }
    }
    when {
        // The skeleton appears only while loading with no items. Loading over existing items falls
        // through to content.
        loading && items.isEmpty() -> Box(modifier = modifier.fillMaxSize()) {
            skeleton()
            if (slow) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(Dimens.space4)
                        .clip(AppShapes.chip)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = Dimens.space3, vertical = Dimens.space2),
                ) {
                    Text(
                        "网络较慢，仍在加载…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppType.caption,
                    )
                }
            }
        }
        // Loading takes priority over an error. An error is also ignored once any items exist.
        error != null && items.isEmpty() -> ErrorBox(error, onRetry, modifier)
        // The empty view is reached only when not loading, there is no error, and the list is
        // empty.
        items.isEmpty() -> EmptyBox(
            text = emptyText,
            modifier = modifier,
            description = emptyDescription,
            icon = emptyIcon,
            actionLabel = emptyActionLabel,
            onAction = onEmptyAction,
        )
        else -> content(items)
    }
}

/**
 * 分页"加载更多"页脚。
 * - hasMore=false → 不渲染（已到尽头，不显示按钮）
 * - loadingMore → 居中转圈
 * - 否则 → "加载更多"文字按钮，点击回调 [onLoadMore]
 */
@Composable
fun LoadMoreFooter(
    hasMore: Boolean,
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early emits nothing, so the footer takes no space once paging has ended.
    if (!hasMore) return
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(Dimens.space3),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the button while a page loads, so onLoadMore cannot be tapped again
        // until loadingMore clears.
        if (loadingMore) {
            CircularProgressIndicator(modifier = Modifier.size(Dimens.iconLg), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = onLoadMore) { Text("加载更多") }
        }
    }
}

/** 分组小标题，带可选右侧操作。 */
@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = MaterialTheme.colorScheme.onBackground, style = AppType.title)
        // The weighted spacer takes the leftover width, pushing trailing to the far end.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}
