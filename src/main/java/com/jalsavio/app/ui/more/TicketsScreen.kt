/*
 * Renders the support-ticket screen from TicketsViewModel state: a pull-to-refresh list of ticket
 * cards, a floating button that opens a creation dialog, and a large detail dialog shown while the
 * view model holds a detail. Tapping a card passes its issue number to openDetail, and the view
 * model's detail, acting and myId values then drive TicketDetailDialog. Reply, urge and create
 * actions call back into the view model with a lambda that shows the result message as a Toast.
 * Message bodies go through splitRich, so Markdown image links and bare image URLs are shown as
 * AsyncImage between the text segments.
 */
package com.jalsavio.app.ui.more

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.jalsavio.app.data.TicketDetailData
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/** 工单列表：下拉刷新；查看详情、回复、催一催。 */
@Composable
fun TicketsScreen() {
    // The context is captured here so the Toast lambdas passed to the view model can still show
    // messages after the dialogs that started the action have closed.
    val ctx = LocalContext.current
    // viewModel() scopes the instance to the nearest ViewModelStore owner, so list, detail and
    // loading state outlive recomposition of this screen.
    val vm: TicketsViewModel = viewModel()
    var createOpen by remember { mutableStateOf(false) }

    // A Box lets the submit button overlay the bottom of the list instead of taking a row of its
    // own.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The pull indicator is tied to loading only when items already exist; the first load uses
        // LoadingBox instead, so the two spinners never appear together.
        RefreshableBox(vm.loading && vm.items.isNotEmpty(), { vm.refresh() }, Modifier.fillMaxSize()) {
            // Branch order matters: loading wins over error, and error wins over empty. Once items
            // exist, a failed refresh leaves the old list visible and shows no error here.
            when {
                vm.loading && vm.items.isEmpty() -> LoadingBox()
                // The error box only replaces an empty list, and its retry action reuses the same
                // refresh call as the pull gesture.
                vm.error != null && vm.items.isEmpty() -> ErrorBox(vm.error!!, { vm.refresh() })
                vm.items.isEmpty() -> EmptyBox("暂无工单，有问题可点击下方按钮提交")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(Dimens.pagePadding),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(vm.items.size) { i ->
                        val t = vm.items[i]
                        // Clicking a card without an issueNo does nothing, because openDetail
                        // needs that number.
                        ConsoleSurface(
                            modifier = Modifier.fillMaxWidth().clickable {
                                t.issueNo?.let { vm.openDetail(it) }
                            },
                            padding = 14.dp,
                        ) {
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The title falls back to the status label and then to a fixed
                                    // word, so a card never shows an empty heading.
                                    Text(
                                        text = t.title ?: t.statusLabel ?: "工单",
                                        style = AppType.cardTitle,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // newReply is a nullable Boolean; null and false both hide the
                                    // badge.
                                    if (t.newReply == true) StatusBadge("有新回复", RequestUi.alert)
                                    // This spacer is always added, so a 6dp gap stays even when
                                    // one or both badges are missing.
                                    Spacer(Modifier.width(6.dp))
                                    t.statusLabel?.let { StatusBadge(it) }
                                }
                                Spacer(Modifier.height(3.dp))
                                t.issueNo?.let {
                                    Text(
                                        text = it, style = AppType.label, color = MaterialTheme.colorScheme.outline)
                                }
                                Spacer(Modifier.height(6.dp))
                                Row(
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    // The level badge uses the info colour at 12% alpha as its
                                    // background and full info colour for text, unlike the default
                                    // status badge.
                                    t.levelLabel?.let {
                                        StatusBadge("优先级：$it", RequestUi.info.copy(alpha = 0.12f),
                                            color = RequestUi.info)
                                    }
                                    // A missing createTime becomes an empty string, so
                                    // SpaceBetween still keeps the level badge on the left.
                                    Text(
                                        text = t.createTime ?: "",
                                        style = AppType.label,
                                        color = MaterialTheme.colorScheme.outline,
                                    )
                                }
                            }
                        }
                    }
                    // The load-more row appears while pages remain, as in ticketsListContent.
                    if (vm.page < vm.lastPage) item { LoadMoreItem(vm::loadMore)(this) }
                    item { ticketsFooter() } // 给底部提交按钮留空间
                }
            }
        }

        // 悬浮「提交工单」按钮
        Button(
            onClick = { createOpen = true },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(Dimens.pagePadding)
                .height(48.dp),
            shape = AppShapes.cardSmall,
        ) { Text("提交工单", style = AppType.button) }
    }

    // The dialog closes right after submit, before the request finishes; success or failure is
    // reported later through the Toast lambda.
    if (createOpen) {
        // Passing vm.acting disables the confirm button while another action is running.
        CreateTicketDialog(
            submitting = vm.acting,
            onDismiss = { createOpen = false },
            onSubmit = { title, level, content ->
                vm.create(title, level, content) { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
                createOpen = false
            },
        )
    }

    // The detail dialog is shown exactly while vm.detail is non-null; dismissing it calls
    // closeDetail, which is what removes it.
    vm.detail?.let { d ->
        TicketDetailDialog(
            data = d,
            acting = vm.acting,
            myId = vm.myId,
            onDismiss = { vm.closeDetail() },
            onReply = { c ->
                d.ticket?.issueNo?.let {
                    // Replies, like urges, need the ticket's issueNo; without one the callback
                    // does nothing and gives no feedback.
                    vm.reply(it, c) { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
                }
            },
            onClose = {
                d.ticket?.issueNo?.let {
                    vm.close(it) { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
                }
            },
            onUrge = {
                d.ticket?.issueNo?.let {
                    vm.urge(it) { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
                }
            },
        )
    }
}

/** 提交工单弹窗：标题 + level(1/2/3) + 描述。 */
@Composable
private fun CreateTicketDialog(
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (title: String, level: Int, content: String) -> Unit,
) {
    // These drafts live only while the dialog is composed, so every reopen starts with an empty
    // title and description and level 1.
    val titleState = remember { mutableStateOf("") }
    val contentState = remember { mutableStateOf("") }
    val levelState = remember { mutableIntStateOf(1) }

    // Confirm goes through CreateTicketDialogSubmit, which skips a blank title or description, and
    // sends trimmed values.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = CreateTicketDialogSubmit({ t, l, c -> onSubmit(t.trim(), l, c.trim()) }, titleState, contentState, levelState),
                enabled = !submitting,
            ) { Text("提交", style = AppType.button) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", style = AppType.button) }
        },
        title = { Text("提交工单", style = AppType.sectionTitle) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = titleState.value, onValueChange = CreateTicketDialogTitleInput(titleState),
                    label = { Text("工单标题", style = AppType.label) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Levels 1, 2 and 3 map to low, medium and high; the chosen one is marked by a
                    // check mark and the primary text colour.
                    listOf(1 to "低", 2 to "中", 3 to "高").forEach { (v, lbl) ->
                        TextButton(onClick = CreateTicketDialogSelectLevel(v, levelState)) {
                            CreateTicketDialogLevelLabel(v, lbl, levelState)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = contentState.value, onValueChange = CreateTicketDialogContentInput(contentState),
                    label = { Text("问题描述", style = AppType.label) },
                    modifier = Modifier.fillMaxWidth(), minLines = 4,
                )
            }
        },
    )
}

/**
 * Full-screen-style dialog for one ticket: header with title, badges and number, a scrollable chat
 * of the original question and replies, a reply box, and urge and close actions.
 */
@Composable
private fun TicketDetailDialog(
    data: TicketDetailData,
    acting: Boolean,
    myId: Int,
    onDismiss: () -> Unit,
    onReply: (String) -> Unit,
    onClose: () -> Unit,
    onUrge: () -> Unit,
) {
    // The reply draft is kept for as long as the dialog stays composed; TicketReplySendAction
    // clears it after sending.
    val replyState = remember { mutableStateOf("") }
    var reply by replyState
    val listState = rememberLazyListState()

    // 回复增加后滚动到最后一条
    LaunchedEffect(data.replies.size) {
        // The effect is keyed on the reply count, so it runs when the dialog first appears and
        // again only when the count changes, not on other recompositions. The original question,
        // when present, is item 0, so the last reply sits at replies.size.
        if (data.replies.isNotEmpty()) {
            val hasOrigin = data.entries.any { it.type != "3" }
            listState.animateScrollToItem(if (hasOrigin) data.replies.size else data.replies.size - 1)
        }
    }

    // usePlatformDefaultWidth = false removes the platform width cap, so the Surface can fill 96%
    // of the width and 88% of the height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.88f),
            shape = AppShapes.card,
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(Modifier.padding(14.dp)) {
                // 标题行：标题 + 状态角标
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Two lines are allowed here, unlike the one-line list card, and the same
                    // fallback chain is used.
                    Text(
                        text = data.ticket?.title ?: data.ticket?.statusLabel ?: "工单",
                        style = AppType.sectionTitle,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    if (data.ticket?.newReply == true) StatusBadge("有新回复", RequestUi.alert)
                    Spacer(Modifier.width(6.dp))
                    data.ticket?.statusLabel?.let { StatusBadge(it) }
                }
                Spacer(Modifier.height(2.dp))
                data.ticket?.issueNo?.let {
                    Text(it, style = AppType.label, color = MaterialTheme.colorScheme.outline)
                }
                Spacer(Modifier.height(8.dp))

                // 可滚动：原始提问 + 回复链；消息气泡按 uid 区分本人与对方，正文按 Markdown 图片 / 裸图片 URL 拆段渲染
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // 原始提问
                    data.entries.firstOrNull { it.type != "3" }?.let { origin ->
                        item {
                            // The origin is the first entry whose type is not "3"; if none exists,
                            // only replies are listed and there is no divider. A uid equal to myId
                            // right-aligns the bubble as the user's own message.
                            val isOwn = origin.uid == myId
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
                            ) {
                                // Own bubbles use a tinted info colour and others a fixed light
                                // grey; both are capped at 280dp so long text wraps.
                                Surface(
                                    color = if (isOwn) RequestUi.info.copy(alpha = 0.14f) else Color(0xFFE5E7EB),
                                    shape = AppShapes.button,
                                    modifier = Modifier.widthIn(max = 280.dp),
                                    tonalElevation = 0.dp,
                                ) {
                                    Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.Start) {
                                        origin.content?.let { TicketRichText(it) }
                                        origin.createTime?.let {
                                            Text(text = it, style = AppType.label, color = MaterialTheme.colorScheme.outline)
                                        }
                                    }
                                }
                            }
                            // The divider sits inside the origin item, so it scrolls together with
                            // the original question.
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "—————— 回复 ——————",
                                style = AppType.label, color = MaterialTheme.colorScheme.outline,
                                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                            )
                        }
                    }
                    // Replies are shown in the order the data gives them; no sorting happens here.
                    items(data.replies.size) { i ->
                        val entry = data.replies[i]
                        val isOwn = entry.uid == myId
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
                        ) {
                            // This bubble repeats the origin bubble's styling, so a change to one
                            // should be made to both to keep them matching.
                            Surface(
                                color = if (isOwn) RequestUi.info.copy(alpha = 0.14f) else Color(0xFFE5E7EB),
                                shape = AppShapes.button,
                                modifier = Modifier.widthIn(max = 280.dp),
                                tonalElevation = 0.dp,
                            ) {
                                Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.Start) {
                                    entry.content?.let { TicketRichText(it) }
                                    entry.createTime?.let {
                                        Text(text = it, style = AppType.label, color = MaterialTheme.colorScheme.outline)
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // 输入框 + 发送
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The field grows to at most three lines and scrolls its text after that.
                    OutlinedTextField(
                        value = reply, onValueChange = { reply = it },
                        placeholder = { Text("输入回复", style = AppType.label) },
                        modifier = Modifier.weight(1f),
                        singleLine = false, maxLines = 3,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Enabling uses isNotBlank and onClick trims again and skips empty text, so a
                    // whitespace-only reply is never sent; the draft is then cleared.
                    Button(
                        onClick = TicketReplySendAction({ val c = it.trim(); if (c.isNotEmpty()) onReply(c) }, replyState),
                        enabled = !acting && reply.isNotBlank(),
                        modifier = Modifier.height(48.dp),
                        shape = AppShapes.cardSmall,
                    ) {
                        // While an action runs, the label changes to an ellipsis and the button
                        // stays disabled.
                        Text(
                            text = if (acting) "..." else "发送",
                            style = AppType.button,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // 更多操作
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // Urge is disabled during any running action, the same as send, so only one
                    // request is started at a time.
                    TextButton(
                        onClick = onUrge, enabled = !acting,
                    ) { Text("催一催", style = AppType.button) }
                    Spacer(Modifier.weight(1f))
                    // onClose closes the ticket itself (vm.close); the status badge then shows it.
                    TextButton(onClick = onClose) { Text("关闭工单", style = AppType.button) }
                    // This button only dismisses the dialog, the same as tapping outside it.
                    TextButton(onClick = onDismiss) { Text("关闭", style = AppType.button) }
                }
            }
        }
    }
}

// ────────────────────────────────────────────────────────────
//  工单正文富文本渲染：把 Markdown 图片 / 裸图片 URL 渲染成 AsyncImage。
// ────────────────────────────────────────────────────────────

private val RICH_MD_IMG = Regex("""!\[[^\]]*]\((https?://[^\s)]+)\)""")
/**
 * Bare image URLs must start with http or https, contain no whitespace and end in a common image
 * extension, matched without regard to case, optionally followed by a query string. The Markdown
 * pattern above keeps only the link URL, in group 1.
 */
private val RICH_BARE_IMG = Regex("""https?://[^\s]+\.(?:png|jpe?g|gif|webp|bmp)(?:\?[^\s]*)?""", RegexOption.IGNORE_CASE)

// A message body is modelled as a flat list of text runs and image URLs (RichPart), shown in order.

private fun splitRich(text: String): List<RichPart> {
    val parts = mutableListOf<RichPart>()
    var rest = text
    // The loop ends because every match is non-empty, so rest shrinks on each pass.
    while (rest.isNotEmpty()) {
        val m1 = RICH_MD_IMG.find(rest)
        val m2 = RICH_BARE_IMG.find(rest)
        // When both patterns start at the same index, the Markdown match is chosen because the
        // check uses <=.
        val first = when {
            m1 == null -> m2
            m2 == null -> m1
            else -> if (m1.range.first <= m2.range.first) m1 else m2
        }
        // When nothing matches, the whole remainder becomes one text part and the scan stops.
        if (first == null) { parts.add(RichPart.Txt(rest)); break }
        if (first.range.first > 0) parts.add(RichPart.Txt(rest.substring(0, first.range.first)))
        // first == m1 tells which pattern matched: Markdown keeps only the captured URL, and a
        // bare match keeps the whole matched text.
        parts.add(RichPart.Img(if (first == m1) first.groupValues[1] else first.value))
        // Scanning resumes just after the match, so text consumed by one image cannot also produce
        // another.
        rest = rest.substring(first.range.last + 1)
    }
    // Blank text parts, such as a newline between two images, are dropped; empty input gives an
    // empty list.
    return parts.filter { !(it is RichPart.Txt && it.value.isBlank()) }
}

@Composable
internal fun TicketRichText(s: String) {
    // remember(s) re-parses only when the string changes, not on every recomposition.
    val parts = remember(s) { splitRich(s) }
    Column(horizontalAlignment = Alignment.Start) {
        // Text parts lose trailing whitespace, and images scale to fit inside a 260dp box with
        // rounded corners.
        parts.forEach { p ->
            when (p) {
                is RichPart.Txt -> Text(
                    text = p.value.trimEnd(),
                    style = AppType.body,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                is RichPart.Img -> AsyncImage(
                    model = p.url,
                    contentDescription = "工单图片",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .widthIn(max = 260.dp)
                        .heightIn(max = 260.dp)
                        .clip(RoundedCornerShape(Dimens.radiusSm)),
                )
            }
        }
    }
}
