package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalsavio.app.data.VersionInfo
import com.jalsavio.app.ui.AnimatedProgress
import com.jalsavio.app.ui.PrimaryButton
import com.jalsavio.app.ui.Tag
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 新版本卡内容：版本号 + 状态标签、发布时间、Changelog、下载/安装进度与按钮、错误说明。
 */
@Composable
internal fun UpdatesCardContent(
    info: VersionInfo,
    downloading: MutableState<Boolean>,
    progress: MutableState<Float>,
    readyFile: MutableState<File?>,
    scope: CoroutineScope,
    context: Context,
    updateError: MutableState<String?>,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) modifier gives the title all the row's leftover width, which pushes
            // the tag to the trailing edge.
            Text(
                "新版本 v${info.versionName}",
                style = TabularTitle,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
            )
            Tag("可更新", MaterialTheme.colorScheme.primary)
        }
        // The publish line appears only when publishedAt has non-whitespace text. take(16) keeps
        // at most the first 16 characters, so a longer string is cut and a shorter one is shown
        // whole.
        if (info.publishedAt.isNotBlank()) {
            Spacer(Modifier.height(Dimens.space1))
            Text(
                "发布于 ${info.publishedAt.take(16)}",
                style = TabularCaption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A blank changelog skips both the spacer and ChangelogLines, so no empty gap is left.
        if (info.changelog.isNotBlank()) {
            Spacer(Modifier.height(Dimens.space2))
            ChangelogLines(info.changelog)
        }
        Spacer(Modifier.height(Dimens.space3))
        // Both branches read MutableState values, so Compose recomposes and switches between the
        // progress view and the button whenever downloading or progress change.
        if (downloading.value) {
            AnimatedProgress(progress.value)
            Spacer(Modifier.height(Dimens.space2))
            // progress is treated as a 0..1 fraction. For example, 0.456 becomes 45.6, and toInt()
            // truncates it to 45.
            Text(
                "下载中 ${(progress.value * 100).toInt()}%",
                style = TabularCaption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // A non-null readyFile selects the reopen-install label, and null selects
            // download-and-install. UpdateClickAction receives this ColumnScope, the scope,
            // context and every state holder the card reads.
            PrimaryButton(
                text = if (readyFile.value != null) "重新打开安装" else "下载并安装",
                onClick = UpdateClickAction(this, scope, readyFile, context, updateError, info, downloading, progress),
            ) {
                Icon(Icons.Outlined.Download, contentDescription = null)
            }
        }
        // This block is shown only while updateError holds a message. ClearUpdateErrorAction gets
        // the same holder, so the dismiss button can hide it.
        updateError.value?.let { err ->
            Spacer(Modifier.height(Dimens.space2))
            Text(err, style = AppType.caption, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = ClearUpdateErrorAction(updateError)) { Text("知道了") }
        }
    }
}
