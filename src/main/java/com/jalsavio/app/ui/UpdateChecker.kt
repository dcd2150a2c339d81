/*
 * Checks once for a newer app version and shows an update dialog that downloads and installs it.
 * On first composition it deletes old update packages, fetches the remote version, and sets info
 * only when that version is newer and either forced or not skipped by the user. A non-null info is
 * what makes the dialog appear. The confirm button downloads on the composition's coroutine scope,
 * writes progress into state, keeps the finished file in readyFile and opens the installer. Later
 * taps reopen the installer without downloading again. Dismissing or skipping records the version
 * as skipped, but only for optional updates and never while a download is running.
 */
package com.jalsavio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.VersionInfo
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UpdateChecker() {
    val context = LocalContext.current
    // The cast assumes the application class is JalsavioApplication; any other application class
    // throws here.
    val app = context.applicationContext as JalsavioApplication
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<VersionInfo?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept after a download finishes, so the confirm button can reopen the installer for the same
    // file.
    var readyFile by remember { mutableStateOf<File?>(null) }

    // 清理旧版安装包；并静默检查新版（强制更新不受跳过影响，普通更新尊重用户跳过）
    LaunchedEffect(Unit) {
        // Cleanup finishes on the IO dispatcher before the version request starts.
        withContext(Dispatchers.IO) { AppUpdate.cleanupOldApks(context, null) }
        // Any failure in the fetch or the checks is swallowed, so a network error leaves the
        // dialog hidden.
        runCatching {
            val remote = app.repository.version()
            // A forced version is shown even if it was skipped before; an optional one is shown
            // only if its versionCode was never skipped.
            if (AppUpdate.isNewer(remote) && (remote.forceUpdate || !AppUpdate.isSkipped(context, remote.versionCode))) {
                info = remote
            }
        }
    }

    // Nothing is drawn while info is null, and clearing info closes the dialog.
    val v = info ?: return
    AlertDialog(
        onDismissRequest = {
            if (!v.forceUpdate && !downloading) {
                // Back presses and outside taps count as skipping, but they are ignored for forced
                // updates and during a download, so a forced dialog cannot be closed.
                AppUpdate.skip(context, v.versionCode)
                info = null
            }
        },
        title = { Text("发现新版本 ${v.versionName}", style = AppType.title, color = MaterialTheme.colorScheme.onSurface) },
        text = {
            Column {
                Text(
                    v.changelog.ifBlank { "本次更新包含体验优化与问题修复。" },
                    style = AppType.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (downloading) {
                    Spacer(Modifier.height(Dimens.space3))
                    AnimatedProgress(progress)
                    Spacer(Modifier.height(Dimens.space2))
                    // progress is a fraction, so 0.42 shows as 42%.
                    Text(
                        "下载中 ${(progress * 100).toInt()}%",
                        style = AppType.caption.copy(fontFeatureSettings = "tnum"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The error text is cleared at the start of each new download attempt.
                error?.let {
                    Spacer(Modifier.height(Dimens.space2))
                    Text(it, style = AppType.caption, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val done = readyFile
                    if (done != null && done.exists()) {
                        // 已经下载完成：只重新拉起安装界面
                        runCatching { AppUpdate.install(context, done) }
                            .onFailure { e -> error = "无法打开安装界面：${e.message}" }
                    } else {
                        // This scope belongs to the composition, so leaving it cancels a download
                        // in progress.
                        scope.launch {
                            downloading = true
                            error = null
                            progress = 0f
                            try {
                                val file = AppUpdate.download(context, v) { p -> progress = p }
                                // readyFile is set before install runs, so if install throws, the
                                // next tap retries install instead of downloading again.
                                readyFile = file
                                AppUpdate.install(context, file)
                            } catch (e: Exception) {
                                error = e.message ?: "下载失败，请重试"
                            } finally {
                                // Runs on success, failure and cancellation, so the buttons always
                                // become enabled again.
                                downloading = false
                            }
                        }
                    }
                },
                enabled = !downloading
            ) {
                // The label is chosen in this order: downloading first, then a finished file, then
                // the first offer.
                if (downloading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(Dimens.iconXs),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(Dimens.space2))
                    Text("下载中", style = AppType.bodyStrong)
                } else if (readyFile != null) {
                    Text("重新打开安装", style = AppType.bodyStrong)
                } else {
                    Text("立即更新", style = AppType.bodyStrong)
                }
            }
        },
        dismissButton = {
            if (!v.forceUpdate) {
                // Forced updates get no skip button.
                TextButton(
                    enabled = !downloading,
                    onClick = {
                        AppUpdate.skip(context, v.versionCode)
                        info = null
                    }
                ) { Text("跳过此版本", style = AppType.body) }
            }
        }
    )
}
