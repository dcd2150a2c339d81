/*
 * Renders the upload tab: pick images (the system picker) or a whole folder (the system folder
 * picker), choose the target storage strategy, and watch the queue upload with per-file progress.
 * Finished links can be copied one by one, all at once (one per line, in queue order) or shared.
 * The queue and its work live in UploadViewModel; this composable only launches the pickers and
 * forwards user actions.
 */
package com.jalsavio.app.ui.upload

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.ui.AnimatedProgress
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.PageHeader
import com.jalsavio.app.ui.PrimaryAction
import com.jalsavio.app.ui.SectionTitle
import com.jalsavio.app.ui.Tag
import com.jalsavio.app.ui.copyToClipboard
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/** 上传标签页：多选图片 / 整个文件夹 → 选择存储策略 → 并发上传 → 复制或分享外链 */
@Composable
fun UploadScreen() {
    val context = LocalContext.current
    val vm: UploadViewModel = viewModel()

    // 系统图片选择器：选中的图片加入队列并立即开始上传
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        vm.enqueue(uris)
        // GetMultipleContents gives an empty list when nothing is picked, and both calls still run
        // in that case.
        vm.start()
    }
    // 系统文件夹选择器：扫描其中的图片加入队列，由「开始上传」启动
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        treeUri?.let { vm.enqueueFolder(it) }
    }

    // Keyed on Unit, the strategy load runs when the screen enters composition and again only if
    // it leaves and comes back.
    LaunchedEffect(Unit) { vm.loadStrategies() }

    // Copy and share are built here and passed down to every UploadTaskRow, so the rows never
    // touch the context themselves.
    val onCopy: (String, String) -> Unit = { text, toast -> copyToClipboard(context, text, toast) }
    // Sharing wraps a plain-text ACTION_SEND in a chooser, so the user picks the target app each
    // time.
    val onShare: (String) -> Unit = { url ->
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        context.startActivity(Intent.createChooser(send, "分享链接"))
    }
    // Finished tasks keep their queue order, so the copied and shown links follow it.
    val done = vm.tasks.filter { it.status == UploadStatus.SUCCESS }

    Column(Modifier.fillMaxSize()) {
        // The subtitle shows vm.concurrent as the number of images uploaded at the same time.
        PageHeader("上传", subtitle = "同时上传 ${vm.concurrent} 张")
        // weight(1f) gives the list all the height left under the header, so the list scrolls
        // while the header stays put.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = Dimens.pagePadding, end = Dimens.pagePadding, bottom = Dimens.space4),
            verticalArrangement = Arrangement.spacedBy(Dimens.space2),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.space2)) {
                    PrimaryAction("选择图片", Icons.Filled.PhotoLibrary, { pickImages.launch("image/*") }, Modifier.weight(1f))
                    PrimaryAction("上传文件夹", Icons.Filled.Folder, { pickFolder.launch(null) }, Modifier.weight(1f))
                }
            }
            // The scanning hint is a separate item, shown only while vm.scanning is true, right
            // after the picker buttons.
            if (vm.scanning) {
                item { Text("正在读取文件夹…", style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // The folder message stays until the user closes it through clearFolderMessage;
            // nothing here dismisses it on a timer.
            vm.folderMessage?.let { msg ->
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(AppShapes.chip)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                            .padding(horizontal = Dimens.space3),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(msg, style = AppType.caption, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                        TextButton(onClick = { vm.clearFolderMessage() }) { Text("关闭") }
                    }
                }
            }
            // 上传到：存储策略（选择会被记住）
            if (vm.strategies.isNotEmpty()) {
                // The whole strategy row is one item of the outer list and holds its own
                // horizontal LazyRow; it is left out while no strategies are loaded.
                item {
                    SectionTitle("上传到")
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.space2)) {
                        // Keys come from StrategyIdKey and content types from NoContentType, each
                        // looked up by index in vm.strategies; each chip is drawn by
                        // StrategyItemContent, which also receives the view model.
                        items(
                            count = vm.strategies.size,
                            key = ItemKeyLookup(StrategyIdKey, vm.strategies),
                            contentType = ItemContentTypeLookup(NoContentType, vm.strategies),
                            itemContent = { StrategyItemContent(vm.strategies, vm)(this, it) },
                        )
                    }
                }
            }
            // An empty queue shows the empty state in place of the queue header, links card and
            // task rows.
            if (vm.tasks.isEmpty()) {
                item {
                    EmptyBox(
                        "还没有待上传的图片",
                        description = "选择图片或整个文件夹，上传后可复制或分享外链",
                        icon = Icons.Filled.CloudUpload,
                    )
                }
            } else {
                item {
                    SectionTitle("上传队列", action = "清空", onAction = { vm.reset() })
                    Text(
                        "共 ${vm.tasks.size} 张 · 已结束 ${vm.finishedCount} · 成功 ${vm.successCount} · 失败 ${vm.failedCount} · 等待 ${vm.pendingCount}",
                        style = AppType.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row {
                        // 开始上传 appears only when something is waiting and no run is in progress;
                        // this is the way to start a folder's images, because the folder picker
                        // only enqueues them.
                        if (vm.pendingCount > 0 && !vm.running) TextButton(onClick = { vm.start() }) { Text("开始上传") }
                        // The retry and clear buttons each appear only when their own count is
                        // above zero.
                        if (vm.failedCount > 0) TextButton(onClick = { vm.retryAllFailed() }) { Text("全部重试") }
                        if (vm.finishedCount > 0) TextButton(onClick = { vm.clearFinished() }) { Text("清除已结束") }
                    }
                }
                // The links card lists successful tasks only, so three tasks where the second
                // failed give two links, in queue order.
                if (done.isNotEmpty()) {
                    item {
                        AppCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("链接（${done.size}）", style = AppType.bodyStrong, modifier = Modifier.weight(1f))
                                // Copy-all joins the display URLs with newlines through the same
                                // DisplayUrlSelector the rows use; the toast carries the count, so
                                // three links give 已复制 3 条链接.
                                TextButton(onClick = {
                                    onCopy(done.joinToString("\n", transform = DisplayUrlSelector), "已复制 ${done.size} 条链接")
                                }) { Text("复制全部") }
                            }
                            // The same selector is turned into strings here, so the card lists
                            // exactly the URLs that copy-all copies.
                            OrderedLinksContent(done.map { DisplayUrlSelector(it).toString() })()
                        }
                    }
                }
                // Rows are keyed by task id, so a row keeps its state when tasks above it are
                // removed or cleared.
                items(vm.tasks, key = { it.id }) { task -> UploadTaskRow(task, vm, onCopy, onShare) }
            }
        }
    }
}

/** 队列中的一项：文件名、状态、进度、失败原因与操作。 */
@Composable
private fun UploadTaskRow(
    task: UploadTask,
    vm: UploadViewModel,
    onCopy: (String, String) -> Unit,
    onShare: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(task.name, style = AppType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            when (task.status) {
                UploadStatus.QUEUED -> Tag("等待中", colors.onSurfaceVariant)
                // Progress is treated as a fraction and truncated, so 0.456 shows as 45%.
                UploadStatus.UPLOADING -> Tag("上传中 ${(task.progress * 100).toInt()}%", colors.primary)
                UploadStatus.SUCCESS -> Tag("已上传", colors.primary)
                UploadStatus.FAILED -> Tag("失败", colors.error)
            }
        }
        // The spacer and bar appear only while the task is uploading, so a row shrinks back once
        // the upload ends.
        if (task.status == UploadStatus.UPLOADING) {
            Spacer(Modifier.height(Dimens.space2))
            AnimatedProgress(task.progress)
        }
        // An error is shown whenever the task has one, whatever its status.
        task.error?.let { Text(it, style = AppType.caption, color = colors.error) }
        // The URL is computed for every row but is drawn and used only for successful tasks.
        val url = DisplayUrlSelector(task).toString()
        if (task.status == UploadStatus.SUCCESS) {
            Text(url, style = AppType.caption, color = colors.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            if (task.status == UploadStatus.SUCCESS) {
                // The handlers are built with the row's URL, so a click passes that URL to the
                // callbacks from UploadScreen.
                TextButton(onClick = CopyUrlAction(onCopy, url)) { Text("复制") }
                TextButton(onClick = ShareUrlAction(onShare, url)) { Text("分享") }
            }
            if (task.status == UploadStatus.FAILED) TextButton(onClick = { vm.retry(task.id) }) { Text("重试") }
            // 移除 is offered in every state, including while the task is uploading.
            TextButton(onClick = { vm.remove(task.id) }) { Text("移除") }
        }
    }
}
