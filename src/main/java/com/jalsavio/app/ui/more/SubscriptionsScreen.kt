/*
 * Shows the user's active subscriptions: a row of three summary tiles, then separate lists of
 * membership and storage items. SubscriptionsScreen reads items, loading, error and profile from
 * SubscriptionsViewModel and picks exactly one body state. It splits the same item list into
 * membership and non-membership groups, and both groups render through SubRow. StatusTile and
 * SubRow are stateless; everything they show comes from their arguments. Pull-to-refresh and the
 * retry button both call vm.refresh, so the view model owns all reloading.
 */
package com.jalsavio.app.ui.more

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.jalsavio.app.data.SubscribeItem
import com.jalsavio.app.ui.RowDivider
import com.jalsavio.app.ui.SectionTitle
import com.jalsavio.app.ui.SettingsGroup
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.PageHeader
import com.jalsavio.app.ui.formatSizeKb
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * 我的套餐：顶部三个状态格（账户等级/会员到期/存储空间），下面是生效中的会员与存储套餐列表。
 * 布局原则：
 *  1. 有内容时放在 RefreshableBox 里，下拉刷新时转圈画在内容上方而不是独占屏幕中央；
 *  2. 首屏无缓存 + 加载中 → LoadingBox，加载失败 → ErrorBox，没有套餐 → EmptyBox。
 */
@Composable
fun SubscriptionsScreen() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model is reused across recompositions instead of being recreated.
    val vm: SubscriptionsViewModel = viewModel()

    // Both lists keep the order of vm.items, and every item falls into exactly one of them,
    // because the two predicates are exact opposites.
    val memberships = vm.items.filter { it.isMembership }
    val storages = vm.items.filter { !it.isMembership }

    // Both this indicator and LoadingBox key on items being non-empty or empty, so at most one
    // spinner shows. With cached items the list stays visible under the pull indicator.
    RefreshableBox(
        refreshing = vm.loading && vm.items.isNotEmpty(),
        onRefresh = vm::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Loading is checked before error. A retry that starts with an old error and no items
        // therefore shows LoadingBox, not ErrorBox. Once items exist, an error no longer replaces
        // the list.
        if (vm.loading && vm.items.isEmpty()) {
            LoadingBox()
        } else if (vm.error != null && vm.items.isEmpty()) {
            // The non-null assertion relies on the null check in the same condition just above.
            ErrorBox(vm.error!!, onRetry = vm::refresh)
        } else if (vm.items.isEmpty()) {
            EmptyBox(
                "还没有生效中的套餐",
                description = "在「套餐」页选择会员或存储套餐，购买后这里会显示有效期与容量",
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.pagePadding),
            ) {
                Spacer(Modifier.height(Dimens.space2))
                PageHeader(
                    title = "我的套餐",
                    subtitle = "当前生效的会员与存储",
                )

                Spacer(Modifier.height(Dimens.space3))
                // 顶部状态格：账户等级 / 会员到期 / 存储空间
                val membershipState = when {
                    // Any permanent membership wins over dates. For example, one permanent item
                    // plus one dated item gives "永久有效".
                    memberships.any { it.permanent } -> "永久有效"
                    // expiredAt is compared as a String, so the greatest value is only the latest
                    // expiry if the format sorts lexically. If every expiredAt is null, the tile
                    // shows "-".
                    memberships.isNotEmpty() -> memberships.mapNotNull { it.expiredAt }.maxOrNull() ?: "-"
                    else -> "未开通"
                }
                // The elvis binds the whole if-expression. A non-null groupName is used as is;
                // otherwise isSvip decides. A null profile falls through to "普通用户".
                val gradeName = vm.profile?.groupName ?: if (vm.profile?.isSvip == true) "SVIP" else "普通用户"
                // Without a profile the storage tile shows "-" rather than a zero size.
                val storageLabel = vm.profile?.let { formatSizeKb(it.capacityKb) } ?: "-"
                // Giving every tile weight(1f) splits the row into three equal-width columns,
                // whatever the text length.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.space2),
                    verticalAlignment = Alignment.Top,
                ) {
                    StatusTile("账户等级", gradeName, Modifier.weight(1f))
                    StatusTile("会员到期", membershipState, Modifier.weight(1f))
                    StatusTile("存储空间", storageLabel, Modifier.weight(1f))
                }

                if (memberships.isNotEmpty()) {
                    SectionTitle("会员套餐")
                    SettingsGroup {
                        // The divider goes before every row except the first, so dividers appear
                        // only between rows. The same pattern repeats for storages below.
                        memberships.forEachIndexed { i, sub ->
                            if (i > 0) RowDivider()
                            SubRow(sub)
                        }
                    }
                }

                if (storages.isNotEmpty()) {
                    SectionTitle("存储套餐")
                    SettingsGroup {
                        storages.forEachIndexed { i, sub ->
                            if (i > 0) RowDivider()
                            SubRow(sub)
                        }
                    }
                }

                Spacer(Modifier.height(Dimens.space6))
            }
        }
    }
}

@Composable
private fun StatusTile(label: String, value: String, modifier: Modifier = Modifier) {
    // clip comes before background so the tint follows the card shape. padding comes after
    // background so it insets the text inside the tinted area.
    Column(
        modifier = modifier
            .clip(AppShapes.cardSmall)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(horizontal = Dimens.space3, vertical = Dimens.space3),
    ) {
        Text(label, style = AppType.micro, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(Dimens.space1))
        // The value is limited to one ellipsized line so a long group name or date can't wrap
        // inside the narrow tile.
        Text(
            value, style = AppType.subtitle, color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SubRow(item: SubscribeItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.space4, vertical = Dimens.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (item.isMembership) Icons.Default.Star else Icons.Default.Storage,
                contentDescription = null, modifier = Modifier.size(Dimens.iconSm),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(Dimens.space3))
        // The weighted column takes all leftover width, which keeps the capacity text pinned to
        // the end while a long name ellipsizes.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.name ?: "套餐", style = AppType.bodyStrong, color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // When permanent is set, the expiry date is ignored, matching the summary tile's rule.
            Text(
                if (item.permanent) "永久有效" else "到期 ${item.expiredAt ?: "-"}",
                style = AppType.micro, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Capacity is shown only for storage items with a positive value. Memberships, and items
        // with zero or negative capacity, show nothing here.
        if (!item.isMembership && item.capacity > 0) {
            Text(
                formatSizeKb(item.capacity), style = AppType.caption,
                color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
