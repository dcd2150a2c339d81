/*
 * Keeps a paged list of violation records as Compose state. refresh and loadMore both go through
 * load, which fetches one page from the repository, replaces or appends the items, and copies the
 * returned page counters. loadMore uses those counters to decide when to stop. delete updates the
 * matching item in place instead of reloading the list; appeal does the same and reports the server's
 * message.
 */
package com.jalsavio.app.ui.violation

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.ViolationItem
import kotlinx.coroutines.launch

/**
 * 违规记录列表：按页加载，支持下拉刷新与分页。
 * 每条记录可申诉、可删除。
 */
class ViolationViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the application class to be JalsavioApplication, or construction throws
     * ClassCastException.
     */
    private val repo = (app as JalsavioApplication).repository

    var loading by mutableStateOf(false); private set
    var loadingMore by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<ViolationItem>>(emptyList()); private set

    var page by mutableIntStateOf(1); private set
    var lastPage by mutableIntStateOf(1); private set
    var total by mutableIntStateOf(0); private set

    // 删除或申诉进行中（防重复点击）
    var acting by mutableStateOf(false); private set

    init { refresh() }

    fun refresh() = load(1, replace = true)

    fun loadMore() {
        // Does nothing while any load runs or once the last page is reached; for example, page 3
        // with lastPage 3 returns here.
        if (loading || loadingMore || page >= lastPage) return
        load(page + 1, replace = false)
    }

    /** 删除图片，并将列表中对应记录标记为已处理。 */
    fun delete(id: Int, onDone: (String) -> Unit) {
        if (acting) return
        viewModelScope.launch {
            acting = true
            try {
                repo.deleteViolation(id)
                // The record stays in the list with only its status changed, so total is not
                // decremented.
                items = items.map { if (it.id == id) it.copy(status = "已处理") else it }
                onDone("图片已删除")
            } catch (e: Exception) {
                onDone(e.message ?: "删除失败")
            } finally { acting = false }
        }
    }

    /** 提交申诉，将列表中对应记录标记为申诉中，回调服务端返回的提示。 */
    fun appeal(id: Int, onDone: (String) -> Unit) {
        if (acting) return
        viewModelScope.launch {
            acting = true
            try {
                val msg = repo.appeal(id) ?: "申诉已提交"
                items = items.map { if (it.id == id) it.copy(status = "申诉中") else it }
                onDone(msg)
            } catch (e: Exception) {
                onDone(e.message ?: "申诉失败")
            } finally { acting = false }
        }
    }

    // Bumped by each refresh, so a page still loading from before it is dropped, not appended.
    private var loadSeq = 0

    private fun load(p: Int, replace: Boolean) {
        val seq = if (replace) ++loadSeq else loadSeq
        viewModelScope.launch {
            if (replace) loading = true else loadingMore = true
            error = null
            try {
                val r = repo.violations(p)
                if (seq != loadSeq) return@launch
                // Appended pages are joined as returned, with no duplicate filtering.
                items = if (replace) r.data else items + r.data
                page = r.currentPage; lastPage = r.lastPage; total = r.total
            } catch (e: Exception) {
                // A failed loadMore leaves error null and page unchanged, so the next loadMore
                // requests the same page again.
                if (replace) error = e.message ?: "加载失败"
            } finally { if (replace) loading = false else loadingMore = false }
        }
    }
}
