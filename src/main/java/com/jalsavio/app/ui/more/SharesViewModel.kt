/*
 * Pages through the user's shares for a Compose list: refresh replaces the list with page 1,
 * loadMore appends the next page, and delete removes one item. Each response supplies page and
 * lastPage, which decide whether more can be loaded.
 */
package com.jalsavio.app.ui.more

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.ShareItem
import kotlinx.coroutines.launch

class SharesViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = (app as JalsavioApplication).repository

    var items by mutableStateOf<List<ShareItem>>(emptyList())
        private set

    var loading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var page by mutableIntStateOf(1)
        private set

    var lastPage by mutableIntStateOf(1)
        private set

    private var loadingMore = false

    init {
        refresh()
    }

    fun refresh() = load(1, true)

    fun loadMore() {
        // With page 1 and lastPage 3, page 2 is requested; with page 3 and lastPage 3, nothing
        // happens.
        if (loading || loadingMore || page >= lastPage) return
        load(page + 1, false)
    }

    fun delete(id: Int, onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                repo.deleteShares(listOf(id))
                // The item is removed locally only after deleteShares returns without throwing, so
                // a failed delete leaves items unchanged.
                items = items.filterNot { it.id == id }
                onDone("已删除")
            } catch (e: Exception) {
                onDone(e.message ?: "删除失败")
            }
        }
    }

    // Bumped by each refresh, so a page still loading from before it is dropped, not appended.
    private var loadSeq = 0

    /**
     * When replace is true, the fetched page takes the place of items; when false, it is appended.
     * Only a replacing load sets loading and reports errors; an appending one sets loadingMore.
     */
    private fun load(p: Int, replace: Boolean) {
        val seq = if (replace) ++loadSeq else loadSeq
        viewModelScope.launch {
            if (replace) loading = true else loadingMore = true
            error = null
            try {
                val result = repo.myShares(p)
                if (seq != loadSeq) return@launch
                items = if (replace) result.data else items + result.data
                page = result.currentPage
                lastPage = result.lastPage
            } catch (e: Exception) {
                // Errors while appending further pages are not shown
                if (replace) error = e.message ?: "加载失败"
            } finally {
                if (replace) loading = false else loadingMore = false
            }
        }
    }
}
