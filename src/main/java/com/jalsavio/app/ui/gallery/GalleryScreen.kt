/*
 * Renders the gallery tab: a searchable, paged grid of uploaded images, a manage mode for
 * multi-selecting images and acting on them in bulk, and controls for saving every image to the
 * device's download folder. All data and long-running work live in GalleryViewModel; this
 * composable only keeps dialog and menu flags and forwards user actions to the model. Side effects
 * run in a fixed chain: scan local files once, debounce search text into model.search, and watch
 * the grid's scroll position to call loadMore. Caching is started only through the confirm dialog,
 * which checks the storage permission first. In manage mode, BatchBar is overlaid at the bottom of
 * the screen.
 */
package com.jalsavio.app.ui.gallery

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.jalsavio.app.data.ImageItem
import com.jalsavio.app.ui.AnimatedProgress
import com.jalsavio.app.ui.ImageViewerDialog
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.StateContent
import com.jalsavio.app.ui.copyToClipboard
import com.jalsavio.app.ui.theme.AppMotion
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens
import kotlinx.coroutines.delay

internal const val CACHE_KEY_GALLERY = "gallery_first_page"

/** 图库标签页：分页加载、搜索、网格多选批量操作、本地缓存管理 */
@Composable
fun GalleryScreen() {
    val context = LocalContext.current
    // The model owns the image list, paging, selection and cache progress, so they survive
    // recomposition; the remembered vars below are screen-only UI flags.
    val model: GalleryViewModel = viewModel()
    var searchText by remember { mutableStateOf("") }
    var viewerItem by remember { mutableStateOf<ImageItem?>(null) }
    val deleteTargetState = remember { mutableStateOf<ImageItem?>(null) }
    var deleteTarget by deleteTargetState
    val confirmBatchDeleteState = remember { mutableStateOf(false) }
    var confirmBatchDelete by confirmBatchDeleteState
    var showColumnsDialog by remember { mutableStateOf(false) }
    val showCacheConfirmState = remember { mutableStateOf(false) }
    var showCacheConfirm by showCacheConfirmState
    val showCacheErrorsState = remember { mutableStateOf(false) }
    var showCacheErrors by showCacheErrorsState
    // Kept outside the grid so the load-more effect below can read its layout info.
    val gridState = rememberLazyGridState()
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState

    // 缓存提示：6 秒后自动清除
    if (model.cacheMessage != null) {
        // The effect is keyed on the message text, so a new message restarts the 6-second
        // countdown. If the message is cleared earlier, the surrounding if drops the effect and
        // cancels the pending clear.
        LaunchedEffect(model.cacheMessage) {
            delay(6_000)
            model.clearCacheMessage()
        }
    }

    // 首次进入：扫描已保存的本地文件
    LaunchedEffect(Unit) { model.refreshLocal() }

    // 存储权限申请结果：获准后开始缓存
    val storagePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // This callback runs only after the system permission prompt returns; it is reached
            // from the cache confirm dialog on older Android versions.
            model.cacheAll()
        } else {
            Toast.makeText(context, "需要存储权限才能保存到下载目录", Toast.LENGTH_LONG).show()
        }
    }

    // 搜索防抖
    LaunchedEffect(searchText) {
        // The effect restarts on every keystroke, which cancels the previous delay; that restart
        // is what provides the 350 ms debounce. The first check skips the wait when the trimmed
        // text already matches the active query, for example after only a trailing space was
        // added.
        val q = searchText.trim()
        if (q == model.query) return@LaunchedEffect
        delay(350)
        // Checked again after the delay because the keyboard's search action calls model.search
        // directly, so the same query may already have been applied while waiting.
        if (q == model.query) return@LaunchedEffect
        model.search(q)
    }

    // 触底加载下一页
    LaunchedEffect(gridState) {
        // The block re-evaluates only when the grid layout changes, and collect receives only
        // changes in the boolean. The load is therefore triggered when the grid first comes near
        // the bottom, not on every scroll frame.
        snapshotFlow {
            val layout = gridState.layoutInfo
            val last = layout.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Counts as near the bottom when the last visible index falls within one row of the
            // end. Example: 40 images plus the footer item gives 41 items; with 3 columns the
            // threshold is 38, so seeing index 38 or later triggers loadMore while hasMore is
            // true.
            last >= layout.totalItemsCount - model.columns
        }.collect { nearBottom ->
            if (nearBottom && model.hasMore) model.loadMore()
        }
    }

    // While manage mode is on, system back leaves manage mode instead of leaving the screen.
    BackHandler(enabled = model.manageMode) { model.toggleManage(false) }

    // A Box is used so that BatchBar can float over the bottom of the column rather than push it
    // up.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = Dimens.pagePadding),
        ) {
            Spacer(Modifier.height(Dimens.space2))

            // 头部：标题/计数 + 管理模式 + 更多菜单
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("图库", style = AppType.display, color = MaterialTheme.colorScheme.onBackground)
                    Spacer(Modifier.height(2.dp))
                    // Shows the plain total when there is no search, or the query and its match
                    // count when searching.
                    val countText = if (model.query.isBlank()) "共 ${model.total} 张"
                        else "「${model.query}」· ${model.total} 张"
                    Text(
                        "$countText · 每行 ${model.columns} 张",
                        style = AppType.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The manage toggle appears only when there are images to select. The overflow
                // menu entry below offers the same toggle regardless.
                if (model.images.isNotEmpty()) {
                    TextButton(onClick = { model.toggleManage() }) {
                        Text(
                            if (model.manageMode) "完成" else "管理",
                            style = AppType.bodyStrong,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = "更多", tint = MaterialTheme.colorScheme.onSurface)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("刷新", style = AppType.body) },
                            onClick = RefreshAndCloseMenuAction(model, menuOpenState),
                        )
                        DropdownMenuItem(
                            text = { Text("列数与显示", style = AppType.body) },
                            onClick = { menuOpen = false; showColumnsDialog = true },
                        )
                        DropdownMenuItem(
                            text = { Text("管理模式", style = AppType.body) },
                            onClick = { menuOpen = false; model.toggleManage() },
                        )
                    }
                }
            }

            Spacer(Modifier.height(Dimens.space2))

            // 搜索框（管理模式下禁用）
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                enabled = !model.manageMode,
                placeholder = { Text("按图片名筛选", style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = "搜索") },
                trailingIcon = {
                    if (searchText.isNotEmpty()) {
                        // Clearing the field also goes through the debounce effect, which runs
                        // model.search("") after 350 ms and returns the grid to the unfiltered
                        // list.
                        IconButton(onClick = { searchText = "" }) {
                            Icon(Icons.Rounded.Close, contentDescription = "清除搜索")
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { model.search(searchText.trim()) }),
                singleLine = true,
                shape = AppShapes.field,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                    focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
                    unfocusedBorderColor = Color.Transparent,
                ),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(Dimens.space2))

            // 缓存入口与进度
            val hasLocal = model.localImages.isNotEmpty()
            // The cache row is shown when unloaded pages remain, caching is running, a result
            // message is pending, or files are already saved locally.
            if (model.page < model.lastPage || model.caching || model.cacheMessage != null || hasLocal) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Picks one status line. During caching, the list-fetch stage shows page
                    // progress, and the download stage shows finished plus failed over the total;
                    // for example, 10 done and 2 failed of 50 reads "12 / 50" with the failure
                    // note. When idle, it shows saved and loaded counts plus any remaining pages.
                    val info = when {
                        model.caching && model.cacheListStage ->
                            "正在获取图片列表（第 ${model.page} / ${model.lastPage} 页）…"
                        model.caching ->
                            "正在缓存图片 ${model.cacheDone + model.cacheFailed} / ${model.cacheTotal} 张" +
                                if (model.cacheFailed > 0) "（失败 ${model.cacheFailed}）" else ""
                        else ->
                            "已保存 ${model.localImages.size} 张到下载目录 · 已加载 ${model.images.size} 张" +
                                if (model.page < model.lastPage) " · 还有 ${(model.lastPage - model.page).coerceAtLeast(0)} 页" else ""
                    }
                    Text(info, style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f))
                    // While caching, only Cancel is offered. When idle, a failure-details button
                    // appears if any item failed, next to the start button.
                    if (model.caching) {
                        TextButton(onClick = { model.cancelCache() }) {
                            Text("取消", style = AppType.bodyStrong, color = MaterialTheme.colorScheme.primary)
                        }
                    } else {
                        if (model.cacheFailed > 0) {
                            TextButton(onClick = { showCacheErrors = true }) {
                                Text("失败详情", style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        // Opens the confirm dialog rather than caching directly, so that the
                        // permission check there always runs first. It is disabled while a page
                        // load is in flight or while the gallery is empty.
                        TextButton(
                            onClick = { showCacheConfirm = true },
                            enabled = model.total > 0 && !model.loading,
                        ) {
                            // The label says whether the remaining list pages must be fetched
                            // before the download can start.
                            Text(
                                if (model.page < model.lastPage) "获取并缓存全部" else "一键缓存全部",
                                style = AppType.bodyStrong,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
                if (model.caching) {
                    AnimatedProgress(model.cacheProgress)
                    Spacer(Modifier.height(Dimens.space1))
                    // cacheProgress is treated as a fraction; toInt truncates, so 0.456 shows 45%.
                    Text(
                        "已完成 ${(model.cacheProgress * 100).toInt()}%",
                        style = AppType.micro,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                model.cacheMessage?.let { msg ->
                    val ok = msg.startsWith("缓存完成") && !msg.contains("失败")
                    Spacer(Modifier.height(Dimens.space1))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(AppShapes.chip)
                            .background(
                                if (ok) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)
                                else MaterialTheme.colorScheme.errorContainer
                            )
                            .padding(horizontal = Dimens.space3, vertical = Dimens.space1),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            msg,
                            style = AppType.caption,
                            color = if (ok) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.error,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { model.clearCacheMessage() }) { Text("关闭") }
                    }
                }
            }

            Spacer(Modifier.height(Dimens.space2))

            // 列表区
            RefreshableBox(
                refreshing = model.loading && model.images.isNotEmpty(),
                onRefresh = { model.refresh() },
                modifier = Modifier.weight(1f),
            ) {
                StateContent(
                    loading = model.loading,
                    error = model.error,
                    items = model.images,
                    emptyText = if (model.query.isBlank()) "还没有上传图片" else "没有找到匹配的图片",
                    onRetry = { model.refresh() },
                    emptyDescription = if (model.query.isBlank()) "在「上传」页选择图片，上传成功后就能在这里管理外链" else "换个关键词试试，或点右上角刷新",
                    // 未搜索时提供扫描本地图片的入口
                    // The local-scan shortcut is hidden while searching and while a cache job
                    // runs.
                    emptyActionLabel = if (model.query.isBlank() && !model.caching) "扫描设备本地图片" else null,
                    onEmptyAction = { model.refreshLocal() },
                    // Called, not passed: a class of a composable function type lacks the generic invoke bridge.
                    skeleton = { GallerySkeletonGridLambda(model)() },
                    content = {
                        LazyVerticalGrid(
                            state = gridState,
                            columns = GridCells.Fixed(model.columns),
                            contentPadding = PaddingValues(bottom = if (model.manageMode) 88.dp else Dimens.space2),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.gridGap),
                            verticalArrangement = Arrangement.spacedBy(Dimens.gridGap),
                            modifier = Modifier.pointerInput(model.manageMode) { galleryDragSelect(model, gridState) },
                        ) {
                            // Items are keyed by image key, the same key used for selection, so
                            // selection stays attached to the right tile when pages are appended.
                            items(model.images, key = GalleryItemKeyLambda) { image ->
                                GalleryCell(
                                    item = image,
                                    uri = model.localUri(image.key),
                                    selected = image.key in model.selectedKeys,
                                    manageMode = model.manageMode,
                                    onClick = {
                                        if (model.manageMode) image.key?.let(model::toggleSelect) else viewerItem = image
                                    },
                                    onLongClick = {
                                        if (!model.manageMode) model.toggleManage(true)
                                        image.key?.let(model::toggleSelect)
                                    },
                                )
                            }
                            // The footer takes a full row and exists only while pages remain; it
                            // also counts toward totalItemsCount in the load-more check.
                            if (model.page < model.lastPage) {
                                item(span = { GridItemSpan(maxLineSpan) }) { GalleryFooterLambda(model)(this) }
                            }
                        }
                    },
                )
            }
        }

        // 管理模式底部栏
        if (model.manageMode) {
            // Aligned to the bottom of the outer Box so it floats above the grid.
            BatchBar(
                total = model.images.size,
                selectedCount = model.selectedKeys.size,
                acting = model.batchActing,
                onSelectAll = { model.toggleSelectAll() },
                onCopy = {
                    val ordered = model.selectionOrder.ifEmpty { model.selectedKeys.toList() }
                    val links = ordered.mapNotNull { k -> model.images.firstOrNull { it.key == k }?.displayUrl }
                    copyToClipboard(context, links.joinToString("\n"), "已复制 ${links.size} 条直链")
                },
                onDownload = {
                    model.downloadSelected { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
                },
                onDelete = { confirmBatchDelete = true },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }

    // 列数设置弹窗（每次修改都会自动保存到设置中）
    if (showColumnsDialog) {
        // Dismissing only closes the dialog; a column count takes effect only when a row or its
        // radio button is tapped.
        AlertDialog(
            onDismissRequest = { showColumnsDialog = false },
            confirmButton = {
                TextButton(onClick = { showColumnsDialog = false }) { Text("关闭") }
            },
            title = { Text("图库显示列数", style = AppType.subtitle) },
            text = {
                Column {
                    Text(
                        "列数越多，单张缩略图越小；设置会自动保存。",
                        style = AppType.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(Dimens.space2))
                    (2..6).forEach { n ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(AppShapes.chip)
                                .clickable { model.updateColumns(n); showColumnsDialog = false }
                                .padding(vertical = Dimens.space1),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio button repeats the row's click action, so tapping either
                            // one applies the choice and closes the dialog.
                            RadioButton(selected = model.columns == n, onClick = { model.updateColumns(n); showColumnsDialog = false })
                            Spacer(Modifier.width(Dimens.space2))
                            Text("$n 张 / 行", style = AppType.body)
                            Spacer(Modifier.weight(1f))
                            // Labels run from large to small as the column count grows; else
                            // covers 6, the largest option offered.
                            val desc = when (n) {
                                2 -> "大图"; 3 -> "偏大"; 4 -> "中等"; 5 -> "偏小"; else -> "小图"
                            }
                            Text(desc, style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            },
        )
    }

    // 失败详情弹窗（按失败原因分组 + 失败样本）
    if (showCacheErrors) {
        // The copy button copies the counts, the reason summary and the samples, and leaves the
        // dialog open.
        AlertDialog(
            onDismissRequest = { showCacheErrors = false },
            confirmButton = {
                TextButton(onClick = CopyCacheErrorsAction(context, model)) { Text("复制详情") }
            },
            dismissButton = { TextButton(onClick = CloseCacheErrorsAction(showCacheErrorsState)) { Text("知道了") } },
            title = { Text("缓存失败详情", style = AppType.subtitle) },
            text = {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .height(360.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text("失败原因分布", style = AppType.subtitle)
                    Spacer(Modifier.height(Dimens.space2))
                    // One line per failure reason, with the number of items that failed for that
                    // reason.
                    model.cacheErrorSummary.forEach { (reason, count) ->
                        Row(Modifier.padding(vertical = Dimens.space1), verticalAlignment = Alignment.Top) {
                            Text("·", color = MaterialTheme.colorScheme.primary,
                                style = AppType.caption, modifier = Modifier.width(Dimens.space3))
                            Text("$reason × $count", style = AppType.caption, modifier = Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(Dimens.space3))
                    // The heading shows the number of samples actually listed, which may be fewer
                    // than the total failures.
                    Text("失败样本（前 ${model.cacheErrorSamples.size} 条）", style = AppType.subtitle)
                    Spacer(Modifier.height(Dimens.space2))
                    model.cacheErrorSamples.forEach { line ->
                        Text(line, style = AppType.micro,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = Dimens.space1))
                    }
                }
            },
        )
    }

    // 缓存确认弹窗
    if (showCacheConfirm) {
        AlertDialog(
            onDismissRequest = { showCacheConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = StartCacheAllAction(context, storagePermission, model, showCacheConfirmState),
                ) { Text("开始缓存") }
            },
            dismissButton = { TextButton(onClick = DismissCacheConfirmAction(showCacheConfirmState)) { Text("取消") } },
            title = { Text("缓存管理图片", style = AppType.subtitle) },
            text = {
                Column {
                    // These figures come from the model at the time the dialog is composed. The
                    // remaining count is what a repeat run would still download, after the files
                    // already saved are skipped.
                    InfoLine("图片总数", "${model.total} 张")
                    InfoLine("保存位置", "下载 / jalsavio /")
                    InfoLine("预计占用", "约 ${model.estimateCacheSizeText()}")
                    InfoLine("已保存", "${model.localImages.size} 张，本次将下载约 ${model.remainingToCache()} 张")
                    Spacer(Modifier.height(Dimens.space3))
                    Text(
                        "图片会以「图片编号」命名保存到手机的下载目录，之后浏览图库优先读取本地文件、不再依赖网络；再次点击只校验并补齐缺失的图片。",
                        style = AppType.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // 全屏查看
    viewerItem?.let { viewing ->
        ImageViewerDialog(
            url = viewing.displayUrl,
            title = viewing.originName ?: viewing.name,
            onDismiss = { viewerItem = null },
            onCopy = { copyToClipboard(context, viewing.displayUrl, "链接已复制") },
            onDelete = {
                viewerItem = null
                deleteTarget = viewing
            },
        )
    }

    // 单张删除确认
    deleteTarget?.let { pending ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = DeleteImageAction(pending, model, context, deleteTargetState)) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = DismissDeleteTargetAction(deleteTargetState)) { Text("取消") } },
            title = { Text("删除图片") },
            text = { Text("确定删除「${pending.originName ?: pending.name ?: "该图片"}」吗？删除后外链将立即失效，且无法恢复。", style = AppType.body) },
        )
    }

    // 批量删除确认
    if (confirmBatchDelete) {
        // The count in the text is read when the dialog is composed. batchDelete reports its
        // result message through a toast once it finishes.
        AlertDialog(
            onDismissRequest = { confirmBatchDelete = false },
            confirmButton = {
                TextButton(onClick = ConfirmBatchDeleteAction(model, confirmBatchDeleteState, context)) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = DismissBatchDeleteAction(confirmBatchDeleteState)) { Text("取消") } },
            title = { Text("批量删除") },
            text = { Text("将删除选中的 ${model.selectedKeys.size} 张图片，外链会立即失效且无法恢复。", style = AppType.body) },
        )
    }
}

/** 批量操作底部栏 */
@Composable
fun BatchBar(
    total: Int,
    selectedCount: Int,
    acting: Boolean,
    onSelectAll: () -> Unit,
    onCopy: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A bottom sheet–style bar with only its top corners rounded, meant to sit at the bottom edge
    // of its parent.
    Surface(
        tonalElevation = 3.dp,
        shape = RoundedCornerShape(topStart = Dimens.radiusMd, topEnd = Dimens.radiusMd),
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(horizontal = Dimens.space3, vertical = Dimens.space2)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Requires total above zero, so an empty list never shows as fully selected.
                val allSelected = total > 0 && selectedCount == total
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(onClick = onSelectAll)) {
                    // The checkbox ignores the new checked value and always calls onSelectAll,
                    // leaving the caller to decide whether that selects or clears.
                    Checkbox(checked = allSelected, onCheckedChange = { onSelectAll() })
                    // Shows the select-all label when nothing is selected, and the selected count
                    // otherwise.
                    Text(if (selectedCount == 0) "全选" else "已选 $selectedCount", style = AppType.bodyStrong)
                }
                Spacer(Modifier.weight(1f))
                // The spinner signals a running bulk action; the download and delete buttons below
                // are disabled while it shows.
                if (acting) CircularProgressIndicator(Modifier.size(Dimens.iconMd), strokeWidth = 2.dp)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
                // Copy stays enabled during a bulk action because it only reads already-loaded
                // links. Download and delete also require at least one selected image.
                BulkAction("复制直链", Icons.Rounded.ContentCopy, enabled = selectedCount > 0, onClick = onCopy)
                BulkAction("下载到本机", Icons.Rounded.Download, enabled = selectedCount > 0 && !acting, onClick = onDownload)
                BulkAction("批量删除", Icons.Rounded.Delete, destructive = true, enabled = selectedCount > 0 && !acting, onClick = onDelete)
            }
        }
    }
}

/** 底部栏里的一个操作：图标在上、文字在下；destructive 时用错误色，禁用时变灰。 */
@Composable
private fun BulkAction(
    label: String,
    icon: ImageVector,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val color = when {
        !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        destructive -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.primary
    }
    Column(
        Modifier
            .clip(AppShapes.chip)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = Dimens.space3, vertical = Dimens.space1),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(Dimens.iconMd))
        Spacer(Modifier.height(2.dp))
        Text(label, style = AppType.micro, color = color)
    }
}

/**
 * Stacked InfoLines line their values up in one column because every label gets the same fixed
 * width.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.space1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // At 72 dp, a longer label wraps inside its slot and never pushes the value sideways.
        Text(
            text = label,
            modifier = Modifier.width(72.dp),
            style = AppType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = AppType.body,
        )
    }
}

// One square image tile; in manage mode it shows a selection marker and a tint when selected.
// Outside manage mode a long press goes to onLongClick (the screen uses it to enter manage mode);
// in manage mode it is left to the grid's drag-to-select.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GalleryCell(
    item: ImageItem,
    uri: Uri?,
    manageMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
) {
    val shape = AppShapes.cardSmall
    // Animates toward 1.15f when selected and back to 1f when not, over 150 ms, so the check icon
    // grows slightly when chosen. Only the marker icon reads this value.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.15f else 1f,
        animationSpec = tween(AppMotion.Fast),
        label = "check-scale"
    )
    // One surface-variant painter serves as both the placeholder and the error image, so a tile
    // that is loading or has failed blends into the column background.
    val placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant)
    val borderWidth = if (selected) 2.dp else Dimens.border
    val borderColor = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    }

    // Clipping comes first so the background and the click ripple follow the card shape. The
    // border is then drawn with the same shape on top of the background.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(borderWidth, borderColor, shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick.takeUnless { manageMode })
    ) {
        // fillMaxWidth together with aspectRatio(1f) makes the height equal the width the grid
        // gives the cell. For example, a 120dp-wide cell becomes 120x120.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            // A non-null uri is loaded instead of item.displayUrl. Crop fills the square and cuts
            // off any overflow. The description falls back from originName to name to a fixed
            // label.
            AsyncImage(
                model = uri ?: item.displayUrl,
                contentDescription = item.originName ?: item.name ?: "图片缩略图",
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
                error = placeholder,
                contentScale = ContentScale.Crop
            )
            // Outside manage mode a selected item still gets the thicker primary border, but no
            // marker or tint.
            if (manageMode) {
                // 右上角 CheckBox
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(Dimens.space1)
                        .size(Dimens.iconLg)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.32f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = if (selected) "已选中" else "未选中",
                        modifier = Modifier
                            .size(Dimens.iconMd)
                            .scale(scale),
                        tint = if (selected) MaterialTheme.colorScheme.primary else Color.White
                    )
                }
                // 选中蒙层
                if (selected) {
                    // As the last child of the Box, this translucent layer is drawn above both the
                    // image and the marker.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.18f))
                    )
                }
            }
        }
    }
}
