/*
 * Keeps a Compose-observable list of upload tasks built from picked images or from a scanned
 * folder, and uploads them concurrently through the repository. At construction it loads the
 * remembered strategy from preferences and the upload policy from the server, and that policy sets
 * both the concurrency limit and the accepted suffixes. Every change to a task replaces the whole
 * list, so the UI recomposes from the new snapshot. Picking tasks to upload happens only when
 * start is called.
 */
package com.jalsavio.app.ui.upload

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.JalsavioRepository
import com.jalsavio.app.data.StrategyItem
import com.jalsavio.app.data.UploadPolicy
import com.jalsavio.app.ui.uriToCacheFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class UploadViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Ids only ever grow, even after remove or reset, so each id points to one task at most.
     */
    private var nextId = 0L
    private val repo: JalsavioRepository = (app as JalsavioApplication).repository

    var tasks by mutableStateOf(emptyList<UploadTask>())
        private set
    var running by mutableStateOf(false)
        private set

    /** 上传策略，来自服务端配置 */
    var policy by mutableStateOf(UploadPolicy())
        private set

    /** 是否正在解析"上传文件夹"选出的目录 */
    var scanning by mutableStateOf(false)
        private set

    /** 文件夹扫描后的提示 */
    var folderMessage by mutableStateOf<String?>(null)
        private set

    /** 可用存储策略，用于"上传到" */
    var strategies by mutableStateOf(emptyList<StrategyItem>())
        private set

    /** 上次选择的策略（持久化记忆） */
    var strategyId by mutableStateOf<Int?>(null)
        private set

    private val prefs = app.getSharedPreferences("upload_prefs", Context.MODE_PRIVATE)

    init {
        // A stored 0 (the default) or a negative value means no strategy was chosen, so it maps to
        // null.
        strategyId = prefs.getInt("strategy_id", 0).takeIf { it > 0 }
        viewModelScope.launch {
            // If loading the config fails, the error is dropped and the default UploadPolicy stays
            // in place.
            runCatching { repo.appConfig().upload }.getOrNull()?.let { policy = it }
        }
    }

    val pendingCount: Int get() = tasks.count { it.status == UploadStatus.QUEUED }
    val successCount: Int get() = tasks.count { it.status == UploadStatus.SUCCESS }
    val failedCount: Int get() = tasks.count { it.status == UploadStatus.FAILED }
    /**
     * Counts only ended tasks; queued and uploading tasks are left out.
     */
    val finishedCount: Int get() = successCount + failedCount

    val concurrent: Int get() = policy.effectiveConcurrent

    fun enqueue(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val ctx = getApplication<Application>()
        // Ids go to the new tasks in the order the uris were given.
        tasks = tasks + uris.map { UploadTask(id = nextId++, uri = it, name = displayName(ctx, it)) }
    }

    /**
     * 扫描用户选中的目录（树 URI）：在 IO 线程枚举其中的图片，再走和多选相同的队列与上传流程。
     */
    fun enqueueFolder(treeUri: Uri) {
        if (scanning) return
        viewModelScope.launch {
            scanning = true
            try {
                val uris = withContext(Dispatchers.IO) {
                    FolderScanner.scan(getApplication(), treeUri, policy.effectiveSuffixes)
                }
                enqueue(uris)
                folderMessage = if (uris.isEmpty()) "这个文件夹里没有可上传的图片"
                else "已加入 ${uris.size} 张图片"
            } catch (e: Exception) {
                folderMessage = "读取文件夹失败：${e.message ?: "请重试"}"
            } finally {
                scanning = false
            }
        }
    }

    /** 选择上传目标策略并记忆（下次打开默认沿用） */
    fun selectStrategy(id: Int) {
        strategyId = id
        prefs.edit().putInt("strategy_id", id).apply()
    }

    fun loadStrategies() {
        viewModelScope.launch {
            // A failed load leaves the strategies list as it was. If the list is empty, strategyId
            // becomes null. Any fallback chosen here is not saved to prefs.
            runCatching { repo.strategies() }.onSuccess { list ->
                strategies = list
                // 记忆的策略不在列表中 → 回退到第一个
                if (strategyId == null || list.none { it.id == strategyId }) strategyId = list.firstOrNull()?.id
            }
        }
    }

    fun clearFolderMessage() { folderMessage = null }

    fun remove(id: Long) { tasks = tasks.filterNot { it.id == id } }

    fun retry(id: Long) {
        // Puts the task back to a fresh queued state, then asks start to run it.
        update(id) { it.copy(status = UploadStatus.QUEUED, progress = 0f, error = null) }
        start()
    }

    fun retryAllFailed() {
        tasks = tasks.map { if (it.status == UploadStatus.FAILED) it.copy(status = UploadStatus.QUEUED, progress = 0f, error = null) else it }
        start()
    }

    /** 清除已结束（成功/失败）的任务，保留等待中和上传中的 */
    fun clearFinished() {
        tasks = tasks.filter { it.status == UploadStatus.QUEUED || it.status == UploadStatus.UPLOADING }
    }

    fun reset() { tasks = emptyList() }

    fun start() {
        // If a batch is already running, this call does nothing: the running batch picks up tasks
        // queued meanwhile once its current round ends.
        if (running) return
        viewModelScope.launch {
            running = true
            try {
                // Caps parallel uploads at the policy limit. With 3 permits and 10 queued tasks,
                // at most 3 uploadOne calls run at once.
                val permits = Semaphore(concurrent)
                // Each round takes a snapshot of the queued tasks; tasks retried or added during a
                // round are run in the next one.
                do {
                    val queue = tasks.filter { it.status == UploadStatus.QUEUED }
                    // Waits for every child upload to finish, so running turns false only after
                    // the whole batch is done.
                    coroutineScope {
                        queue.forEach { task -> launch { permits.withPermit { uploadOne(task) } } }
                    }
                } while (tasks.any { it.status == UploadStatus.QUEUED })
            } finally {
                running = false
            }
        }
    }

    private suspend fun uploadOne(task: UploadTask) {
        update(task.id) { it.copy(status = UploadStatus.UPLOADING, progress = 0f, error = null) }
        var file: File? = null
        try {
            // 先把 Uri 转存为缓存文件
            file = withContext(Dispatchers.IO) { uriToCacheFile(getApplication(), task.uri) }
            // Holds the last fraction pushed to the UI. Reports of 0.01, 0.025, 0.04 and 0.05
            // produce updates at 0.025 and 0.05 only.
            var lastReported = 0f
            val data = repo.upload(
                file = file,
                strategyId = strategyId, // 上传到用户选的目标策略
                onProgress = { fraction ->
                    // 节流：进度跨过 2% 或达到 100% 才派发 UI 更新
                    if (fraction - lastReported >= 0.02f || fraction >= 1f) {
                        lastReported = fraction
                        // 切回主线程更新任务进度
                        viewModelScope.launch(Dispatchers.Main.immediate) {
                            update(task.id) { it.copy(progress = fraction) }
                        }
                    }
                },
            )
            withContext(Dispatchers.IO) { file.delete() } // 上传完删除缓存文件
            update(task.id) { it.copy(status = UploadStatus.SUCCESS, progress = 1f, result = data) }
        } catch (e: Exception) {
            // Any exception, including one from copying to the cache file, marks the task FAILED
            // with its message or a fallback text; a cache file already made is deleted.
            file?.delete()
            update(task.id) { it.copy(status = UploadStatus.FAILED, error = e.message ?: "上传失败，请重试") }
        }
    }

    private fun update(id: Long, block: (UploadTask) -> UploadTask) {
        // An unknown id, such as a task removed during its upload, leaves the list unchanged.
        tasks = tasks.map { if (it.id == id) block(it) else it }
    }
}
