/*
 * Checks whether a remote VersionInfo is newer than the build, remembers one skipped version code,
 * and downloads, verifies and installs the update APK. download tries each candidate URL in turn
 * through downloadFrom, writing into a .part file in cacheDir and keeping it only after size,
 * rename, archive-parse and version-code checks pass. The verified file is then handed to install
 * through a FileProvider URI, and cleanupOldApks removes other update files.
 */
package com.jalsavio.app.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.jalsavio.app.BuildConfig
import com.jalsavio.app.data.VersionInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 版本元数据、跳过记录、APK 下载 + 发布自检 + 安装。
 */
object AppUpdate {

    /**
     * One preferences file holds a single skipped version code.
     */
    private const val PREF = "app_update_prefs"
    private const val KEY_SKIPPED = "skipped_version_code"

    // 本地版本号
    fun localCode(): Int = BuildConfig.APP_VERSION_CODE

    // 显示版本号
    fun localName(): String = BuildConfig.APP_VERSION_NAME

    /**
     * All three must hold: local code 11 with remote code 12 and name "1.2" gives true, but the
     * same code with the local name gives false.
     */
    fun isNewer(latest: VersionInfo): Boolean =
        latest.versionCode > localCode() &&
            latest.versionName.isNotBlank() &&
            latest.versionName != localName()

    /**
     * With nothing stored, getInt returns 0, so only a code of 0 matches.
     */
    fun isSkipped(context: Context, code: Int): Boolean =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_SKIPPED, 0) == code

    /**
     * Overwrites the earlier entry, so only the latest skipped code is kept.
     */
    fun skip(context: Context, code: Int) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putInt(KEY_SKIPPED, code).apply()
    }

    // 含 github 的线路不参与下载。
    // APK 下载到 context.cacheDir，经 FileProvider content:// 安装。
    // 先下载到 .part 临时文件，大小与版本校验通过后才转正为 jalsavio-update-<版本>.apk。
    // 逐条尝试候选线路，全部失败时给出明确错误；所有 I/O 在 Dispatchers.IO。
    suspend fun download(
        context: Context,
        version: VersionInfo,
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val name = "jalsavio-update-${version.versionName}.apk"
        val outFile = File(context.cacheDir, name)
        val tmp = File(context.cacheDir, "$name.part")
        // Comparing canonical parents rejects a versionName containing separators or ".." that
        // would put either file outside cacheDir.
        val base = context.cacheDir.canonicalFile
        if (outFile.canonicalFile.parentFile != base || tmp.canonicalFile.parentFile != base) {
            throw IOException("安装包名称异常（${version.versionName}）")
        }
        // 候选线路：先 downloadUrls，再 downloadUrl；剔除含 github 的线路
        val candidates = (version.downloadUrls + listOf(version.downloadUrl))
            .filter { it.isNotBlank() && !it.contains("github", ignoreCase = true) }
            .map { it + (if (it.contains('?')) "&" else "?") + "t=${System.currentTimeMillis()}" }
            .distinct()
        // Only the last failure is kept and shown in the final error.
        var lastErr: Throwable? = null
        for (c in candidates) {
            try {
                downloadFrom(c, tmp, onProgress)
                // Anything under 1 MiB (1,048,576 bytes) counts as an incomplete download.
                if (tmp.length() >= 1024 * 1024) {
                    // Removes any older file of the same name before the rename replaces it.
                    outFile.delete()
                    if (!tmp.renameTo(outFile)) throw IOException("安装包写入失败")
                    val archive = context.packageManager
                        .getPackageArchiveInfo(outFile.absolutePath, 0)
                        ?: throw IOException("安装包损坏")
                    // The parsed archive's version code must equal the advertised one, otherwise
                    // the renamed file is deleted.
                    if (PackageInfoCompat.getLongVersionCode(archive).toInt() != version.versionCode) {
                        outFile.delete()
                        throw IOException("安装包版本异常（${archive.versionName}）")
                    }
                    return@withContext outFile
                } else throw IOException("安装包不完整")
            } catch (e: CancellationException) { tmp.delete(); throw e } catch (e: Throwable) { lastErr = e }
            tmp.delete()
            // Resets progress to 0 before the next URL, but not after the last one.
            if (c !== candidates.last()) withContext(Dispatchers.Main.immediate) { onProgress(0f) }
        }
        throw IOException("所有下载线路均失败：${lastErr?.message ?: "未知错误"}")
    }

    private suspend fun downloadFrom(src: String, tmp: File, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            // A new client is built per attempt: 8 s to connect, 20 s between reads.
            val client = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            client.newCall(Request.Builder().url(src).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("线路不可用（HTTP ${resp.code}）")
                val body = resp.body ?: throw IOException("无响应内容")
                // contentLength is -1 when the length is unknown, and then no progress is
                // reported.
                val total = body.contentLength()
                var read = 0L
                var lastReported = 0f
                tmp.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            if (total > 0) {
                                val p = (read.toFloat() / total).coerceIn(0f, 1f)
                                // Throttles callbacks to 1% steps: for 10 MB that is about every
                                // 100 KB, plus a final report at 1.0.
                                if (p - lastReported >= 0.01f || p >= 1f) {
                                    lastReported = p
                                    withContext(Dispatchers.Main.immediate) { onProgress(p) }
                                }
                            }
                        }
                    }
                }
            }
        }

    // 清理缓存目录中除 keep 外的旧更新文件（jalsavio-update*），避免堆积。
    fun cleanupOldApks(context: Context, keep: File?) {
        // Also deletes leftover .part files, since they share the prefix; a null listing deletes
        // nothing.
        context.cacheDir.listFiles()?.forEach {
            if (it.name.startsWith("jalsavio-update") && it != keep) it.delete()
        }
    }

    fun install(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK allows starting
            // from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
