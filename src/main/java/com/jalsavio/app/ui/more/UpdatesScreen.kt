/*
 * Renders the updates page as one scrolling column: a card comparing the installed version with
 * the newest release held by UpdatesViewModel, an upgrade card shown only when that release is
 * newer, and a timeline of past releases. Every section reads vm.loading, vm.error, vm.latest and
 * vm.history while composing, and pull-to-refresh and every retry control call vm.load(). The
 * download state is kept in remembered local state, not in the view model. It moves from idle to
 * downloading, then to either a downloaded file ready to install or an error banner with the
 * download button back. VersionHistoryItem draws each timeline row and uses ChangelogLines for its
 * bullets, and ResultBanner shows the download error and the result of the manual "检查更新" check
 * (vm.check, vm.checkState).
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.data.VersionRelease
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.AppUpdate
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.PrimaryAction
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.SectionHeader
import com.jalsavio.app.ui.SkeletonList
import com.jalsavio.app.ui.Tag
import com.jalsavio.app.ui.theme.AppColors
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens
import java.io.File
import kotlinx.coroutines.launch

/** Tabular-num title style for cards (numbers shown in this screen). */
internal val TabularTitle = AppType.title.copy(fontFeatureSettings = "tnum")
/**
 * Each of these copies keeps its base style and adds only the "tnum" font feature, so digits take
 * equal widths and version numbers and dates line up from row to row.
 */
private val TabularSubtitle = AppType.subtitle.copy(fontFeatureSettings = "tnum")
private val TabularHeadline = AppType.headline.copy(fontFeatureSettings = "tnum")
internal val TabularCaption = AppType.caption.copy(fontFeatureSettings = "tnum")
private val TabularMicro = AppType.micro.copy(fontFeatureSettings = "tnum")

// Fixed height shared by the error and empty panels of the history list.
private val PanelHeight = 320.dp

@Composable
fun UpdatesScreen() {
    // The context is captured during composition because the download and install calls run later
    // inside click lambdas and a coroutine, where LocalContext cannot be read.
    val context = LocalContext.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the loaded
    // release data outlive recomposition. The local download state below does not live there.
    val vm: UpdatesViewModel = viewModel()
    // This scope is cancelled when UpdatesScreen leaves the composition, which also cancels a
    // download still running in it.
    val scope = rememberCoroutineScope()

    // These four values use plain remember, so they last only while this composable stays composed
    // and are reset when the activity is recreated.
    var downloading by remember { mutableStateOf(false) }
    // The value is a fraction set by the download callback and shown as a percentage below.
    var progress by remember { mutableStateOf(0f) }
    // The file is set only on a successful download. Once it is non-null, the action button
    // switches from downloading to installing.
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    // This holds the message of the last failed download. It is cleared when a new download
    // starts, and null hides the banner.
    var downloadError by remember { mutableStateOf<String?>(null) }

    // The refresh indicator shows only when a load runs while history already exists. On the first
    // load the history is empty and the skeleton list shows instead, so the two never appear
    // together.
    RefreshableBox(
        refreshing = vm.loading && vm.history.isNotEmpty(),
        onRefresh = { vm.load() },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Dimens.pagePadding),
        ) {
            // ── 当前版本 + 最新版本 ──
            AppCard {
                // vm.latest is copied to a local val so the null check below can smart-cast it. A
                // property read on the view model cannot be narrowed.
                val latest = vm.latest
                // Current row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "当前版本",
                        modifier = Modifier.width(72.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppType.caption,
                    )
                    Text(
                        "v${AppUpdate.localName()}",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = TabularHeadline,
                    )
                    Tag("${AppUpdate.localCode()}", MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.height(Dimens.space3))
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                Spacer(Modifier.height(Dimens.space3))
                // Latest row
                if (latest == null) {
                    // Loading, failed or empty placeholder for the latest version.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "最新版本",
                            modifier = Modifier.width(72.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppType.caption,
                        )
                        // The branches are checked in order, so when vm.loading and vm.error are
                        // both set, the loading text wins over the failure text.
                        when {
                            vm.loading -> Text(
                                "检查中…",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = TabularTitle,
                            )
                            vm.error != null -> Text(
                                "获取失败",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.error,
                                style = TabularTitle,
                            )
                            else -> Text(
                                "—",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = TabularTitle,
                            )
                        }
                    }
                    // The retry link depends only on vm.error, not on vm.loading, so it stays
                    // visible while a retry is running if the error is still set.
                    if (vm.error != null) {
                        Spacer(Modifier.height(Dimens.space2))
                        // The clickable Box fills the width, so the whole row, not just the short
                        // text, is the tap target.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clickable { vm.load() },
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                "重试",
                                color = MaterialTheme.colorScheme.primary,
                                style = AppType.micro,
                            )
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "最新版本",
                            modifier = Modifier.width(72.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppType.caption,
                        )
                        Text(
                            "v${latest.versionName}",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = TabularHeadline,
                        )
                        // The same AppUpdate.isNewer check decides this tag and whether the
                        // upgrade card is shown, so the two always agree.
                        if (AppUpdate.isNewer(latest)) {
                            Tag("可升级", MaterialTheme.colorScheme.primary)
                        } else {
                            Tag(
                                "已是最新",
                                if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
                                    AppColors.successDark
                                } else {
                                    AppColors.success
                                },
                            )
                        }
                    }
                    // take(16) shows at most the first 16 characters, and a shorter string is
                    // shown whole. A blank value hides the line and its spacer.
                    if (latest.publishedAt.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "发布于 ${latest.publishedAt.take(16)}",
                            modifier = Modifier.padding(start = 72.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppType.micro,
                        )
                    }
                    // Changelog of the latest version on a low-contrast surface.
                    if (latest.changelog.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        val accent = MaterialTheme.colorScheme.primary
                        // The 72.dp start padding matches the fixed label width in the rows above,
                        // so the changelog lines up with the version value.
                        Column(
                            modifier = Modifier
                                .padding(start = 72.dp)
                                .fillMaxWidth()
                                .clip(AppShapes.cardSmall)
                                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                                .padding(horizontal = Dimens.space3, vertical = Dimens.space3),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The text is split on newlines and each line is trimmed, with blank
                            // lines dropped. One leading "·" is then stripped because a bullet is
                            // drawn separately. So "  · Fix crash " becomes a single bullet with
                            // "Fix crash".
                            latest.changelog.split("\n")
                                .map { it.trim() }
                                .filter { it.isNotBlank() }
                                .forEach { line ->
                                    Row(verticalAlignment = Alignment.Top) {
                                        Text(
                                            "·",
                                            modifier = Modifier.width(Dimens.space3),
                                            color = accent,
                                            style = AppType.caption,
                                        )
                                        Text(
                                            line.removePrefix("·").trim(),
                                            modifier = Modifier.weight(1f),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = AppType.caption,
                                        )
                                    }
                                }
                        }
                    }
                }
                // 手动检查更新：结果以提示条显示（已是最新 / 有新版本 / 失败原因）。
                Spacer(Modifier.height(Dimens.space3))
                PrimaryAction(
                    label = if (vm.checkState == CheckState.Checking) "检查中…" else "检查更新",
                    icon = Icons.Default.Refresh,
                    onClick = { vm.check() },
                    modifier = Modifier.fillMaxWidth(),
                )
                when (vm.checkState) {
                    CheckState.UpToDate -> ResultBanner("当前已是最新版本", BannerTone.Success)
                    CheckState.HasUpdate -> ResultBanner("有新版本 v${vm.latest?.versionName} 可用", BannerTone.Brand)
                    CheckState.Failed -> ResultBanner(vm.checkError ?: "检查失败，请稍后重试", BannerTone.Error)
                    else -> Unit
                }
            }

            // ── 升级入口 ──
            val latest = vm.latest
            // The upgrade card needs a known latest release that AppUpdate.isNewer accepts. While
            // vm.latest is null nothing is rendered here.
            if (latest != null && AppUpdate.isNewer(latest)) {
                Spacer(Modifier.height(Dimens.space3))
                AppCard {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "发现新版本 v${latest.versionName}",
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = TabularTitle,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "点击下载 APK 安装包，覆盖当前安装。更新后图床数据保持",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = AppType.caption,
                        )
                        // The error banner sits between the description and the action. It stays
                        // until the next download attempt clears downloadError.
                        downloadError?.let { err ->
                            ResultBanner(err, BannerTone.Error)
                        }
                        Spacer(Modifier.height(Dimens.space3))
                        // The delegated state is copied to a local val so the else-if branch can
                        // smart-cast it and the install lambda captures a non-null file.
                        val apkFile = downloadedFile
                        // Progress has priority. A running download hides both buttons, so a
                        // second download cannot be started from this card while one runs.
                        if (downloading) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "下载中…",
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = AppType.caption,
                                )
                                // toInt() truncates, so a progress of 0.999f shows 99% and 100%
                                // appears only at exactly 1f.
                                Text(
                                    "${(progress * 100).toInt()}%",
                                    color = MaterialTheme.colorScheme.primary,
                                    style = TabularSubtitle,
                                )
                            }
                            // The lambda form reads progress inside the indicator, so each
                            // callback update redraws the bar from the latest value.
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier
                                    .padding(top = Dimens.space2)
                                    .fillMaxWidth()
                                    .height(3.dp)
                                    .clip(AppShapes.pill),
                                trackColor = MaterialTheme.colorScheme.outline,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        } else if (apkFile != null) {
                            // Tapping hands the captured downloaded file to AppUpdate.install with
                            // the screen's context. The button remains after tapping, so it can be
                            // pressed again.
                            PrimaryAction(
                                label = "安装",
                                icon = Icons.Default.SystemUpdate,
                                onClick = { AppUpdate.install(context, apkFile) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // The state is set before the coroutine launches, so the progress row
                            // replaces this button on the very next frame and any old error banner
                            // disappears.
                            PrimaryAction(
                                label = "下载并安装",
                                icon = Icons.Default.SystemUpdate,
                                onClick = {
                                    downloading = true
                                    progress = 0f
                                    downloadError = null
                                    scope.launch {
                                        // The callback writes straight into Compose state, so each
                                        // reported fraction updates the percentage and the bar.
                                        // download throws on failure; then downloadedFile stays
                                        // null and the download button returns. A failure whose
                                        // message is null shows 下载失败 in the banner.
                                        try {
                                            downloadedFile = AppUpdate.download(context, latest) { p ->
                                                progress = p
                                            }
                                        } catch (e: Exception) {
                                            downloadError = e.message ?: "下载失败"
                                        }
                                        downloading = false
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(Dimens.space4))

            // ── 历史版本时间轴 ──
            SectionHeader(text = "版本历史")
            // Order matters here. The skeleton shows only for a load with no history, and the
            // error and empty panels also need empty history. A failed refresh with releases
            // already loaded therefore keeps the list. Index 0 is marked latest, which relies on
            // vm.history being newest first. isCurrent compares version name strings exactly with
            // AppUpdate.localName().
            when {
                vm.loading && vm.history.isEmpty() -> SkeletonList(rows = 4)
                vm.error != null && vm.history.isEmpty() -> Box(
                    Modifier.fillMaxWidth().height(PanelHeight),
                ) {
                    // The branch condition already guarantees vm.error is non-null. The !! is
                    // needed only because a property read cannot be smart-cast.
                    ErrorBox(
                        message = vm.error!!,
                        onRetry = UpdatesLoadAction(vm),
                    )
                }
                vm.history.isEmpty() -> Box(
                    Modifier.fillMaxWidth().height(PanelHeight),
                ) {
                    EmptyBox(
                        text = "暂无版本记录",
                        modifier = Modifier.fillMaxSize(),
                        icon = Icons.Default.History,
                        actionLabel = "重新加载",
                        onAction = UpdatesLoadAction(vm),
                    )
                }
                else -> vm.history.forEachIndexed { idx, release ->
                    VersionHistoryItem(
                        release = release,
                        isCurrent = release.versionName == AppUpdate.localName(),
                        isLatest = idx == 0,
                        isLast = idx == vm.history.lastIndex,
                    )
                }
            }
            // This bottom spacing keeps the last timeline item clear of the scroll end.
            Spacer(Modifier.height(Dimens.space6))
        }
    }
}

/** Inline banner with a tone-coloured icon and text. */
@Composable
private fun ResultBanner(text: String, tone: BannerTone) {
    // Four parallel when expressions map the tone to an icon, a background, an icon tint and a
    // text colour. Error uses the error-container pair, and the other tones share onSurfaceVariant
    // text.
    val scheme = MaterialTheme.colorScheme
    // The success accent uses the same surface luminance test as the up-to-date tag, and it is
    // computed whatever the tone.
    val iconAccent = if (scheme.surface.luminance() < 0.5f) AppColors.successDark else AppColors.success
    val icon = when (tone) {
        BannerTone.Success -> Icons.Default.CheckCircle
        BannerTone.Brand -> Icons.Default.SystemUpdate
        BannerTone.Error -> Icons.Default.ErrorOutline
    }
    val bg = when (tone) {
        BannerTone.Success -> iconAccent.copy(alpha = 0.12f)
        BannerTone.Brand -> scheme.primary.copy(alpha = 0.10f)
        BannerTone.Error -> scheme.errorContainer
    }
    val tint = when (tone) {
        BannerTone.Success -> iconAccent
        BannerTone.Brand -> scheme.primary
        BannerTone.Error -> scheme.error
    }
    val textColor = when (tone) {
        BannerTone.Error -> scheme.onErrorContainer
        else -> scheme.onSurfaceVariant
    }
    // The banner emits its own leading spacer and then the row. Inside a caller's Column these
    // stack, so callers need no extra gap above it.
    Spacer(Modifier.height(Dimens.space2))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.cardSmall)
            .background(bg)
            .padding(horizontal = Dimens.space3, vertical = Dimens.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(Dimens.iconXs),
            tint = tint,
        )
        Spacer(Modifier.width(Dimens.space2))
        Text(text, color = textColor, style = AppType.caption)
    }
}

/** Bulleted changelog lines — same shape as the latest-version changelog block. */
@Composable
internal fun ChangelogLines(text: String) {
    // This uses the same split, trim, filter and prefix-strip steps as the latest-version block,
    // but spaces bullets by Dimens.space1 instead of 6.dp.
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.space1)) {
        text.split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { line ->
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "·",
                        modifier = Modifier.width(Dimens.space3),
                        color = MaterialTheme.colorScheme.primary,
                        style = AppType.caption,
                    )
                    Text(
                        line.removePrefix("·").trim(),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppType.caption,
                    )
                }
            }
    }
}

/** Timeline item: dot+line rail to the left, stacked content to the right. */
@Composable
private fun VersionHistoryItem(
    release: VersionRelease,
    isCurrent: Boolean,
    isLatest: Boolean,
    isLast: Boolean,
) {
    // The left column is a fixed Dimens.space6 wide rail, and the right column takes the remaining
    // width through weight(1f).
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // A node is highlighted when the release is either installed or first in the list. Other
        // releases use the outline colour.
        val nodeColor = if (isCurrent || isLatest) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outline
        }
        Column(
            modifier = Modifier.width(Dimens.space6),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The latest release gets the larger Dimens.space3 dot, and every other release gets
            // Dimens.space2.
            Box(
                modifier = Modifier
                    .size(if (isLatest) Dimens.space3 else Dimens.space2)
                    .clip(CircleShape)
                    .background(nodeColor),
            )
            // The connector has the fixed height Dimens.space9 and does not stretch with the
            // content. It is left out on the last item, so the rail ends at the final dot.
            if (!isLast) {
                Box(
                    Modifier
                        .width(Dimens.border)
                        .height(Dimens.space9)
                        .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)),
                )
            }
        }
        Spacer(Modifier.width(Dimens.space2))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "v${release.versionName}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = TabularSubtitle,
                )
                if (isCurrent) {
                    Spacer(Modifier.width(Dimens.space2))
                    Tag("当前版本", MaterialTheme.colorScheme.primary)
                }
                // The weighted spacer pushes the date to the row's end, whether or not the
                // current-version tag is present.
                Spacer(Modifier.weight(1f))
                // take(10) shows at most the first ten characters of publishedAt. An empty value
                // gives an empty text.
                Text(
                    release.publishedAt.take(10),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = TabularMicro,
                )
            }
            if (release.changelog.isNotBlank()) {
                Spacer(Modifier.height(Dimens.space2))
                ChangelogLines(release.changelog)
            }
            Spacer(Modifier.height(Dimens.space3))
            // The last item drops both the divider and its trailing spacer, matching the missing
            // rail segment on the left.
            if (!isLast) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                )
                Spacer(Modifier.height(Dimens.space3))
            }
        }
    }
}
