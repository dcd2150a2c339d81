/*
 * Handles a click on the update button: if an earlier downloaded APK is still on disk it opens the
 * installer, otherwise it downloads the latest version in a coroutine and installs it. The
 * MutableState holders are shared with the UI, which reads downloading, progress and updateError,
 * while readyFile keeps the download for later clicks.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.jalsavio.app.data.VersionInfo
import com.jalsavio.app.ui.AppUpdate
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateClickAction(
    private val columnScope: ColumnScope,
    private val scope: CoroutineScope,
    private val readyFile: MutableState<File?>,
    private val context: Context,
    private val updateError: MutableState<String?>,
    private val latest: VersionInfo,
    private val downloading: MutableState<Boolean>,
    private val progress: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        val file = readyFile.value
        // If the cached file was deleted after download, the
        // exists check sends the click down the download path
        // again.
        if (file != null && file.exists()) {
            runCatching {
                AppUpdate.install(context, file)
            }.onFailure {
                // A failure to open the installer is stored in
                // updateError rather than thrown.
                updateError.value = "无法打开安装界面：${it.message}"
            }
        } else {
            scope.launch {
                // Resetting these values first means a retry after
                // an error starts at 0 with the old message cleared.
                downloading.value = true
                updateError.value = null
                progress.value = 0f
                try {
                    val apk = AppUpdate.download(
                        context,
                        latest,
                        { progress.value = it },
                    )
                    // The file is stored before installing, so a later
                    // click reuses it even if this install fails.
                    readyFile.value = apk
                    AppUpdate.install(context, apk)
                } catch (e: Exception) {
                    // Catches failures from both download and install,
                    // and uses a fixed message when the exception has
                    // none.
                    updateError.value = e.message ?: "下载失败，请重试"
                } finally {
                    downloading.value = false
                }
            }
        }
    }
}
