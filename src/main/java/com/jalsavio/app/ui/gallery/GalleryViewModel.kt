/*
 * Holds the gallery screen's state as Compose snapshot fields and fills it from the repository,
 * ClientCache and OfflineStore. On creation it reads the map of images saved on the device, shows
 * a saved first page if one exists, and then fetches page 1 from the network. load() replaces or
 * extends images, and when no search term is set it stores page 1 back into ClientCache.
 * cacheAll() first pulls every remaining page into images and then downloads each image not yet on
 * the device, four at a time, collecting failure reasons under one lock. While caching runs,
 * load() and loadMore() do nothing, and a page still loading when it starts is dropped, so only the
 * caching loop moves page forward.
 */
package com.jalsavio.app.ui.gallery

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.ClientCache
import com.jalsavio.app.data.ImageItem
import com.jalsavio.app.data.OfflineStore
import com.jalsavio.app.data.JalsavioRepository
import com.jalsavio.app.ui.formatSizeKb
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class GalleryViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be a JalsavioApplication; any other type throws
     * ClassCastException when the view model is built.
     */
    private val repo: JalsavioRepository = (app as JalsavioApplication).repository

    var loading by mutableStateOf(false); private set
    var loadingMore by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var images by mutableStateOf<List<ImageItem>>(emptyList()); private set
    var page by mutableIntStateOf(1); private set
    var lastPage by mutableIntStateOf(1); private set
    var total by mutableIntStateOf(0); private set
    var query by mutableStateOf(""); private set
    /** More pages remain on the server; the screen's near-bottom check reads it. */
    val hasMore: Boolean get() = page < lastPage

    // 相册列数：2..6，SharedPreferences 持久化
    private val prefs = app.getSharedPreferences("gallery_prefs", Context.MODE_PRIVATE)
    /**
     * A stored value outside 2..6 is clamped on read, so a stored 9 becomes 6; with nothing stored
     * the default is 2.
     */
    var columns by mutableIntStateOf(prefs.getInt("columns", 2).coerceIn(2, 6)); private set
    /**
     * The value is clamped before it is saved, so the preference only ever holds 2..6; apply()
     * writes in the background.
     */
    fun updateColumns(n: Int) { columns = n.coerceIn(2, 6); prefs.edit().putInt("columns", columns).apply() }

    // 批量管理
    var manageMode by mutableStateOf(false); private set
    /**
     * The toggle functions keep this set in step with selectionOrder. Assigning it directly leaves
     * selectionOrder unchanged.
     */
    var selectedKeys by mutableStateOf<Set<String>>(emptySet())
    /**
     * Keys appear in tap order, and downloadSelected walks them in this order.
     */
    var selectionOrder by mutableStateOf<List<String>>(emptyList()); private set   // 选中顺序，批量下载用
    var batchActing by mutableStateOf(false); private set

    // 全量缓存
    var caching by mutableStateOf(false); private set
    var cacheListStage by mutableStateOf(false); private set          // 是否在枚举列表
    var cacheProgress by mutableFloatStateOf(0f); private set
    var cacheDone by mutableIntStateOf(0); private set
    var cacheSkipped by mutableIntStateOf(0); private set
    var cacheFailed by mutableIntStateOf(0); private set
    var cacheTotal by mutableIntStateOf(0); private set
    var cacheMessage by mutableStateOf<String?>(null); private set

    // 缓存失败原因（聚合）
    private val errorCounts = LinkedHashMap<String, Int>()
    /**
     * recordCacheFailure keeps at most 40 entries, so later failures are counted but not sampled.
     */
    private val errorSamples = ArrayList<String>()   // "文件名\n  ← 原因\n  URL: xxx"
    var cacheErrorTop by mutableStateOf<String?>(null); private set          // 最常见原因 + 次数
    var cacheErrorSummary by mutableStateOf<List<Pair<String, Int>>>(emptyList()); private set  // 全部原因 + 次数（给"失败明细"弹窗）
    var cacheErrorSamples by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * Non-null only while a cacheAll run is active; the run's finally block sets it back to null.
     */
    private var cacheJob: Job? = null

    // 已缓存到本机的图：key -> Uri
    var localImages by mutableStateOf<Map<String, Uri>>(emptyMap()); private set

    /**
     * refreshLocal runs at once; the other two calls each start a coroutine. The saved page is
     * applied only if images is still empty when it arrives, so a network result that lands first
     * is kept.
     */
    init {
        refreshLocal()
        loadCachedFirstPage()
        refresh()
    }

    /** 先显示上次缓存的相册首屏，随后由网络 refresh 刷新。仅无搜索词时使用。 */
    private fun loadCachedFirstPage() {
        if (query.isNotEmpty()) return
        viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) {
                ClientCache.get<GallerySnapshot>(getApplication(), CACHE_KEY_GALLERY, GallerySnapshot::class.java)
            } ?: return@launch
            // An empty saved page is ignored, and data already shown is never overwritten.
            if (images.isEmpty() && cached.images.isNotEmpty()) {
                images = cached.images
                // Saved counters are clamped: page 0, lastPage 0 and total 0 with 20 images become
                // page 1, lastPage 1 and total 20.
                page = cached.page.coerceAtLeast(1)
                lastPage = cached.lastPage.coerceAtLeast(page)
                total = cached.total.coerceAtLeast(cached.images.size)
            }
        }
    }

    /** 估算全量缓存大小（按已加载图片均值 × 总数）。 */
    fun estimateCacheSizeText(): String {
        // The estimate is the average sizeKb of the first 50 loaded images times total; an average
        // of 300 KB with total 1000 gives 300000 KB for formatSizeKb.
        val sample = images.take(50)
        if (sample.isEmpty() || total <= 0) return "未知"
        // A NaN average falls back to 0.
        val avgKb = sample.map { it.sizeKb }.average().takeIf { !it.isNaN() } ?: 0.0
        return formatSizeKb(avgKb * total)
    }

    /** 还有多少没缓存 = 总数 - 已缓存数 */
    fun remainingToCache(): Int = (total - localImages.size).coerceAtLeast(0)

    /** 该图是否已缓存到本机 */
    fun hasLocal(key: String?): Boolean = key != null && localImages.containsKey(key)
    fun localUri(key: String?): Uri? = key?.let { localImages[it] }
    /**
     * Replaces the whole map with a fresh query on the calling thread, so entries removed from
     * storage disappear too.
     */
    fun refreshLocal() { localImages = OfflineStore.queryAll(getApplication()) }

    fun refresh() { load(1, replace = true) }

    fun search(q: String) {
        // The query is set before loading, so both the request and the first-page snapshot check
        // see the new term.
        query = q
        load(1, replace = true)
    }

    fun loadMore() {
        // Only one load runs at a time, none while caching, and none once the last page is
        // reached.
        if (loading || loadingMore || caching || page >= lastPage) return
        load(page + 1, replace = false)
    }

    /**
     * The run reacts in cacheAll's CancellationException branch, which reports partial progress.
     */
    fun cancelCache() { cacheJob?.cancel() }
    fun clearCacheMessage() { cacheMessage = null }

    fun clearCacheErrors() {
        // Uses the same errorCounts lock as recordCacheFailure, so clearing cannot interleave with
        // a failure being recorded.
        synchronized(errorCounts) { errorCounts.clear(); errorSamples.clear() }
        cacheErrorTop = null
        cacheErrorSummary = emptyList()
        cacheErrorSamples = emptyList()
    }

    /** 把异常映射成可读原因 */
    private fun describeCacheError(e: Exception): String = when (e) {
        is UnknownHostException -> "无法解析域名（DNS）"
        is SocketTimeoutException -> "连接或读取超时"
        is ConnectException -> "无法建立连接"
        is SSLException -> "SSL/证书错误"
        is IllegalArgumentException -> "URL 不合法"
        is IOException -> e.message?.take(80) ?: "IO 异常"
        else -> "${e.javaClass.simpleName}: ${e.message?.take(60)}"
    }

    /**
     * Counts failures per readable reason and keeps a sample with the URL cut to 120 chars. It
     * then publishes three copies: the top reason, such as "连接或读取超时 ×5", where ties go to the
     * reason seen first; all reasons sorted by count; and the samples.
     */
    private fun recordCacheFailure(name: String, url: String, e: Exception) {
        val reason = describeCacheError(e)
        synchronized(errorCounts) {
            errorCounts[reason] = (errorCounts[reason] ?: 0) + 1
            if (errorSamples.size < 40) errorSamples += "$name\n    ← $reason\n    URL: ${url.take(120)}"
        }
        cacheErrorTop = synchronized(errorCounts) {
            errorCounts.entries.maxByOrNull { it.value }?.let { "${it.key} ×${it.value}" }
        }
        cacheErrorSummary = synchronized(errorCounts) {
            errorCounts.entries.sortedByDescending { it.value }.map { it.key to it.value }
        }
        cacheErrorSamples = synchronized(errorCounts) { errorSamples.toList() }
    }

    /**
     * Only one run can be active; a second call while caching is ignored.
     */
    fun cacheAll() {
        if (caching) return
        loadSeq++
        cacheJob = viewModelScope.launch {
            caching = true; cacheMessage = null
            cacheFailed = 0; cacheDone = 0
            clearCacheErrors()
            try {
                // 阶段1：把后端分页枚举完（只拿列表，不下图）
                cacheListStage = true
                var guard = 0
                // Stops at the last page or after 200 requests, so a backend whose page never
                // reaches lastPage cannot loop forever.
                while (page < lastPage && guard < 200) {
                    guard++
                    val r = repo.images(page + 1, query)
                    images = images + r.data
                    page = r.currentPage; lastPage = r.lastPage; total = r.total
                    // Listing progress is pages over lastPage, so page 3 of 12 gives 0.25.
                    cacheProgress = if (lastPage <= 1) 1f else page.toFloat() / lastPage
                }
                cacheListStage = false

                // 阶段2：跳过本机已有的，下载剩余图
                val host = getApplication<Application>()
                cacheSkipped = 0; cacheDone = 0; cacheProgress = 0f
                // Local entries are keyed by file name without extension, so "abc.jpg" is matched
                // as "abc".
                val local = OfflineStore.queryAll(host)      // 本机已有的图（按文件名去扩展名）
                val needDownload = mutableListOf<Triple<String?, String, String>>() // key, url, fileName
                for (img in images) {
                    // Images with a blank URL are neither skipped nor failed, so the counters need
                    // not add up to images.size.
                    val url = img.displayUrl.takeIf { it.isNotBlank() } ?: continue
                    val name = OfflineStore.fileName(img.key, url)
                    if (local.containsKey(name.substringBeforeLast('.'))) { cacheSkipped++; continue }
                    // URL 解析不了的直接算失败
                    if (url.toHttpUrlOrNull() != null) {
                        needDownload += Triple(img.key, url, name)
                    } else {
                        cacheFailed++
                        recordCacheFailure(name, url, IllegalArgumentException("URL 无法解析"))
                    }
                }
                cacheTotal = needDownload.size
                cacheProgress = 0f

                // Every item gets a coroutine at once, but only four hold a permit and download at
                // the same time.
                val sem = Semaphore(4)   // 并发 4，边下载边更新进度
                // coroutineScope returns only after every child ends; cancelling cacheJob cancels
                // the children and throws CancellationException into the outer catch.
                coroutineScope {
                    needDownload.forEach { (key, url, name) ->
                        launch {
                            sem.withPermit {
                                try {
                                    val uri = OfflineStore.download(host, url, name)
                                    cacheDone++
                                    if (key != null) localImages = localImages + (key to uri)
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so that stopping the run is not
                                    // counted as a failed download.
                                    throw e
                                } catch (e: Exception) {
                                    cacheFailed++
                                    recordCacheFailure(name, url, e)
                                }
                                // Progress counts both outcomes: 7 done and 1 failed out of 16
                                // gives 0.5. The denominator is never below 1.
                                cacheProgress = (cacheDone + cacheFailed).toFloat() / cacheTotal.coerceAtLeast(1)
                            }
                        }
                    }
                }
                // Re-reading storage also picks up files whose image had a null key and so were
                // not added to localImages above.
                refreshLocal()
                cacheMessage = buildString {
                    append("缓存完成：新下载 $cacheDone 张")
                    if (cacheSkipped > 0) append("，已存在跳过 $cacheSkipped 张")
                    if (cacheFailed > 0) {
                        val top = cacheErrorTop ?: "未知原因"
                        append("，失败 $cacheFailed 张（主要：$top，可点失败明细查看）")
                    } else append("，已保存到 Download/jalsavio/")
                }
            } catch (e: CancellationException) {
                refreshLocal()
                // Files saved before the stop stay on the device, and the next run skips them in
                // stage 2.
                cacheMessage = "已停止缓存，本次完成 $cacheDone 张，剩余可再次点击继续"
            } catch (e: Exception) {
                // Errors from the listing stage, such as repo.images failing, end up here;
                // download errors are handled per item above.
                cacheMessage = "缓存失败：${e.message ?: "网络异常"}"
            } finally {
                // Resets the flags after success, failure or cancellation, so cacheAll can be
                // started again.
                caching = false; cacheListStage = false; cacheJob = null
            }
        }
    }

    // ---- 批量管理 ----
    fun toggleManage(enabled: Boolean? = null) {
        // null flips the current mode; leaving manage mode clears both selection fields.
        manageMode = enabled ?: !manageMode
        if (!manageMode) { selectedKeys = emptySet(); selectionOrder = emptyList() }
    }
    fun toggleSelect(key: String) {
        if (key in selectedKeys) {
            selectedKeys = selectedKeys - key
            selectionOrder = selectionOrder - key
        } else {
            selectedKeys = selectedKeys + key
            selectionOrder = selectionOrder + key
        }
    }
    fun toggleSelectAll() {
        val allKeys = images.mapNotNull { it.key }
        // If every keyed image is already selected, everything is cleared; otherwise all keyed
        // images are selected in display order. Images without a key are never selected.
        if (selectedKeys.size == allKeys.size && allKeys.isNotEmpty()) { selectedKeys = emptySet(); selectionOrder = emptyList() }
        else { selectedKeys = allKeys.toSet(); selectionOrder = allKeys }
    }
    /** 批量保存到本机（跳过已缓存）。返回成功数由 onDone 提示 */
    fun downloadSelected(onDone: (String) -> Unit) {
        if (batchActing) return
        // Keeps tap order, drops keys no longer in images and skips images that are already on the
        // device.
        val targets = selectionOrder.mapNotNull { k -> images.find { it.key == k } }
            .filter { localUri(it.key) == null }   // 跳过已缓存
        if (targets.isEmpty()) { onDone("选中的图片都已保存"); return }
        viewModelScope.launch {
            batchActing = true
            val host = getApplication<Application>()
            var ok = 0
            // Downloads run one after another; each failure is caught and just not counted in ok.
            for (img in targets) {
                runCatching {
                    OfflineStore.download(host, img.displayUrl, OfflineStore.fileName(img.key, img.displayUrl))
                }.onSuccess { ok++ }
            }
            batchActing = false
            refreshLocal()
            onDone("已保存 $ok / ${targets.size} 张到 下载/jalsavio")
        }
    }
    fun delete(key: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                repo.deleteImage(key)
                // The image is removed from the list only after the server delete returns without
                // error.
                images = images.filterNot { it.key == key }
                total = (total - 1).coerceAtLeast(0)
                onDone("图片已删除")
            } catch (e: Exception) {
                onDone(e.message ?: "删除失败")
            }
        }
    }
    fun batchDelete(onDone: (String) -> Unit) {
        if (selectedKeys.isEmpty()) { onDone("请先选择图片"); return }
        // A copy is taken so selection changes during the request do not alter what is sent or
        // removed.
        val keys = selectedKeys.toList()
        viewModelScope.launch {
            batchActing = true
            try {
                repo.deleteImages(keys)
                images = images.filterNot { it.key in keys }
                total = (total - keys.size).coerceAtLeast(0)
                // Clears the selection and leaves manage mode, but only when the batch delete
                // succeeds.
                selectedKeys = emptySet(); selectionOrder = emptyList(); manageMode = false
                onDone("已删除 ${keys.size} 张图片")
            } catch (e: Exception) {
                onDone(e.message ?: "批量删除失败")
            } finally {
                batchActing = false
            }
        }
    }

    // Bumped by each full reload and by cacheAll, so a page still loading from before it is
    // dropped, not appended.
    private var loadSeq = 0

    private fun load(p: Int, replace: Boolean) {
        // 缓存任务运行中不加载
        if (caching) return
        val seq = if (replace) ++loadSeq else loadSeq
        viewModelScope.launch {
            // replace chooses which spinner shows: the full loading state or the loading-more
            // footer.
            if (replace) loading = true else loadingMore = true
            error = null
            try {
                val r = repo.images(p, query)
                if (seq != loadSeq) return@launch
                images = if (replace) r.data else images + r.data
                page = r.currentPage; lastPage = r.lastPage; total = r.total
                // Only an unfiltered page 1 with data is saved, so an empty or searched result
                // never replaces the startup snapshot.
                if (replace && p == 1 && query.isEmpty() && r.data.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        ClientCache.put(
                            getApplication(),
                            CACHE_KEY_GALLERY,
                            GallerySnapshot(r.data, page, lastPage, total),
                        )
                    }
                }
            } catch (e: Exception) {
                // Failures while loading more pages are not shown; only full reloads set error.
                if (replace) error = e.message ?: "加载失败"
            } finally {
                loading = false; loadingMore = false
            }
        }
    }
}
