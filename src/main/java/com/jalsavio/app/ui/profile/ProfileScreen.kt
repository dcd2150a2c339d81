/*
 * Renders the signed-in user's profile page from the ProfileViewModel: identity card, usage
 * statistics, a conditional promotion card, navigation groups and a logout button. Control starts
 * with a one-time effect that triggers the first load, then a when-chain chooses between loading,
 * error and content states from the view model's loading, error and profile fields. Navigation
 * never happens here directly; every entry reports a SubPage through onOpenSub, and logout goes
 * through a confirmation dialog before handing onLoggedOut to the view model. Local helpers draw
 * the avatar and compute a usage fraction and percentage.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoAlbum
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.jalsavio.app.ui.CapacityBar
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.PageHeader
import com.jalsavio.app.ui.PromoCard
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.SectionTitle
import com.jalsavio.app.ui.SettingsGroup
import com.jalsavio.app.ui.StatTile
import com.jalsavio.app.ui.formatSizeKb
import com.jalsavio.app.ui.more.SubPage
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

@Composable
fun ProfileScreen(
    onLoggedOut: () -> Unit,
    onOpenSub: (SubPage) -> Unit,
    scrollState: ScrollState = rememberScrollState(),
) {
    // The view model is scoped to the surrounding ViewModelStoreOwner, so a profile already loaded
    // survives recomposition and revisits within that owner, which is what the guard in the effect
    // below relies on.
    val viewModel: ProfileViewModel = viewModel()
    // Only local UI state; true while the logout confirmation dialog is shown, reset by both
    // dialog buttons and by dismissal.
    val confirmLogout = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time the screen enters composition; it fetches only
    // when nothing is cached and no request is in flight, avoiding a duplicate request when
    // returning to the page.
    LaunchedEffect(Unit) {
        if (viewModel.profile == null && !viewModel.loading) viewModel.refresh()
    }

    // The pull-to-refresh indicator is shown only when a profile already exists; the very first
    // load is shown by the LoadingBox branch below instead, so the two spinners never appear
    // together.
    RefreshableBox(
        refreshing = viewModel.loading && viewModel.profile != null,
        onRefresh = { ProfileRefreshAction(viewModel) },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(Dimens.pagePadding),
        ) {
            PageHeader(
                title = "我的",
                subtitle = "账号与功能",
            ) {
                RefreshIconContent(viewModel)()
            }

            Spacer(Modifier.height(Dimens.space3))

            // Branch order matters: a cached profile always wins, so a failed refresh keeps showing
            // stale data rather than the error box; the error only replaces the page when there is
            // nothing to show.
            when {
                viewModel.loading && viewModel.profile == null -> {
                    Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.TopStart) {
                        LoadingBox()
                    }
                }
                viewModel.error != null && viewModel.profile == null -> {
                    Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.TopStart) {
                        ErrorBox(viewModel.error!!, onRetry = { ProfileRefreshAction(viewModel) })
                    }
                }
                // Covers the first frame before the effect has started loading, when profile is null,
                // loading is false and error is null.
                viewModel.profile == null -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.TopStart) {
                    LoadingBox()
                }
                else -> {
                    // The else branch is reached only with a non-null profile, so this assertion holds
                    // at this read.
                    val p = viewModel.profile!!

                    // 头部身份卡片
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppShapes.hero)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                            .border(
                                width = Dimens.border,
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
                                shape = AppShapes.hero,
                            )
                            .padding(Dimens.space4),
                    ) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The avatar letter may fall back to the email, while the title below
                                // falls back to a fixed label instead, so an account with only an
                                // email still gets a meaningful initial.
                                UserAvatar(
                                    name = p.name ?: p.username ?: p.email,
                                    avatarUrl = p.avatar,
                                )
                                Spacer(Modifier.width(Dimens.space4))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        text = p.name ?: p.username ?: "用户",
                                        style = AppType.headline,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = MaterialTheme.colorScheme.onSurface,
                                    )
                                    Spacer(Modifier.height(2.dp))
                                    Text(
                                        p.email ?: p.username ?: "",
                                        style = AppType.caption,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            Spacer(Modifier.height(Dimens.space4))
                            CapacityBar(usedKb = p.sizeKb, totalKb = p.capacityKb)
                        }
                    }

                    Spacer(Modifier.height(Dimens.space3))

                    // 统计三宫格
                    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.space2)) {
                        StatTile(Icons.Default.PhotoLibrary, p.imageNum.toString(), "图片", Modifier.weight(1f))
                        StatTile(Icons.Default.PhotoAlbum, p.albumNum.toString(), "相册", Modifier.weight(1f))
                        StatTile(
                            Icons.Default.Storage,
                            formatSizeKb((p.capacityKb - p.sizeKb).coerceAtLeast(0.0)),
                            "剩余容量",
                            Modifier.weight(1f),
                        )
                    }

                    Spacer(Modifier.height(Dimens.space3))

                    // 升级 banner: 容量接近满载 / 免费用户 → 升级 CTA
                    val used = if (p.capacityKb <= 0.0) 0 else (p.sizeKb / p.capacityKb * 100).toInt()
                    // An account counts as paid when isSvip is set or when its groupId equals 3.
                    val isPaid = p.isSvip || p.groupId == 3
                    // The quota warning has priority over the upsell, so a free user at 85% or more
                    // sees only the storage card; a paid user below 85% matches no branch and no card
                    // is emitted.
                    when {
                        used >= 85 -> PromoCard(
                            "容量快用完了",
                            "已用 $used%，加购存储套餐可继续上传",
                            "去加购",
                            onClick = { OpenPlansAction(onOpenSub) },
                        )
                        !isPaid -> PromoCard(
                            "解锁 CDN-OS 加速",
                            "SVIP 专属国内加速线路，图片打开更快",
                            "去看看",
                            onClick = { OpenPlansAction(onOpenSub) },
                        )
                    }

                    // 内容 / 服务 / 开发者 / 其他 分组
                    SectionTitle("内容")
                    SettingsGroup {
                        ProfileSettingsGroup(onOpenSub, this)
                    }

                    SectionTitle("服务")
                    SettingsGroup {
                        OrderSettingsGroup(onOpenSub)(this)
                    }

                    SectionTitle("开发者")
                    SettingsGroup {
                        ApiTokenRow(onOpenSub)(this)
                    }

                    SectionTitle("其他")
                    SettingsGroup {
                        AccountSettingsGroup(onOpenSub)(this)
                    }

                    Spacer(Modifier.height(Dimens.space5))

                    // 退出登录
                    TextButton(
                        onClick = ShowLogoutConfirm(confirmLogout),
                        modifier = Modifier.fillMaxWidth().height(Dimens.minTouch),
                        enabled = !viewModel.loggingOut,
                    ) {
                        LogoutButtonContent(viewModel, this)
                    }

                    Spacer(Modifier.height(Dimens.space2))
                    Text(
                        "JALSAVIO 图床 · jalsavio.cn",
                        style = AppType.micro,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }

    // Placed outside RefreshableBox so the dialog is composed independently of the scrolling
    // content and of which state branch is showing.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { DismissLogoutAction(confirmLogout) },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = {
                TextButton(onClick = { ConfirmLogoutAction(viewModel, onLoggedOut, confirmLogout) }) { Text("退出") }
            },
            dismissButton = {
                TextButton(onClick = { DismissLogoutAction(confirmLogout) }) { Text("取消") }
            },
        )
    }
}

@Composable
private fun UserAvatar(name: String?, avatarUrl: String?, modifier: Modifier = Modifier) {
    // Recomputed only when name changes. Null, empty or whitespace-only names fall back to "P";
    // otherwise the first character after trimming is uppercased, so " alice" gives "A".
    val initial = remember(name) {
        (name?.trim().orEmpty().ifEmpty { "P" })
            .first().uppercase()
    }

    // The 3 dp padding inside the translucent circle forms a rim around the inner letter or image,
    // which fill the remaining area.
    Box(
        modifier = modifier
            .size(68.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.22f))
            .padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Blank as well as null URLs skip the network load and show the initial letter instead.
        if (avatarUrl.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(initial, style = AppType.headline, color = Color.White)
            }
        } else {
            // Placeholder and error share the same translucent fill, so a failed download looks
            // the same as an image still loading rather than showing a broken icon.
            AsyncImage(
                model = avatarUrl,
                contentDescription = "用户头像",
                contentScale = ContentScale.Crop,
                placeholder = ColorPainter(Color.White.copy(alpha = 0.2f)),
                error = ColorPainter(Color.White.copy(alpha = 0.2f)),
                modifier = Modifier.fillMaxSize().clip(CircleShape),
            )
        }
    }
}

/**
 * Card with a tinted icon, a bold value and a smaller label underneath; the decorative icon has a
 * null content description, so accessibility services read only the two texts.
 */
@Composable
private fun StatCard(
    icon: ImageVector,
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(14.dp)) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(Dimens.iconMd))
            Spacer(Modifier.height(Dimens.space2))
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

internal const val CACHE_KEY_PROFILE = "profile_snapshot_v49"

/**
 * A zero or negative capacity yields 0 instead of dividing by zero, and the ratio is clamped to
 * 0..1, so 1500 KB used of 1000 KB gives 1.0.
 */
private fun fraction(sizeKb: Double, capacityKb: Double): Float = when {
    capacityKb <= 0 -> 0f
    else -> (sizeKb / capacityKb).toFloat().coerceIn(0f, 1f)
}

/**
 * Builds on fraction, so the result always lies in 0..100; the conversion truncates, so a fraction
 * of 0.856 gives 85.
 */
private fun percent(sizeKb: Double, capacityKb: Double): Int = (fraction(sizeKb, capacityKb) * 100).toInt()
