/*
 * Holds the Compose state for a paged album list, and runs create, single delete and batch delete
 * through the app repository in viewModelScope. load fetches one page and either replaces the list
 * or appends to it, recording page and lastPage so loadMore knows when to stop. Each mutation sets
 * acting while it runs and reports a message through its onDone callback. manageMode and
 * selectedIds form the multi-select state.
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
import com.jalsavio.app.data.AlbumItem
import kotlinx.coroutines.launch

/** 相册管理：列表（分页）/ 创建 / 删除。 */
class AlbumsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be a JalsavioApplication, or construction throws
     * ClassCastException.
     */
    internal val repo = (app as JalsavioApplication).repository

    var loading by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set
    var items by mutableStateOf<List<AlbumItem>>(emptyList()); internal set
    var page by mutableIntStateOf(1); internal set
    var lastPage by mutableIntStateOf(1); internal set
    private var loadingMore = false

    var acting by mutableStateOf(false); private set
    var manageMode by mutableStateOf(false); private set
    var selectedIds by mutableStateOf<Set<Int>>(emptySet()); private set

    init { refresh() }

    fun refresh() = load(1, replace = true)
    /**
     * Does nothing while a refresh or another page is loading, or on page 3 of 3.
     */
    fun loadMore() { if (!loading && !loadingMore && page < lastPage) load(page + 1, replace = false) }

    fun toggleManage() { manageMode = !manageMode; if (!manageMode) selectedIds = emptySet() }
    fun toggleSelect(id: Int) {
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
    }
    fun toggleSelectAll() {
        // The check compares sizes only: with 3 items, 3 selected clears the selection, while 2
        // selected selects all 3.
        selectedIds = if (items.isNotEmpty() && selectedIds.size == items.size) emptySet()
        else items.map { it.id }.toSet()
    }

    fun create(name: String, intro: String, permission: Int, onDone: (String) -> Unit) {
        viewModelScope.launch {
            acting = true
            try {
                repo.createAlbum(name, intro, permission)
                onDone("创建成功")
                refresh()
            } catch (e: Exception) {
                onDone(e.message ?: "创建失败")
            } finally { acting = false }
        }
    }

    fun delete(id: Int, onDone: (String) -> Unit) {
        viewModelScope.launch {
            acting = true
            try {
                repo.deleteAlbums(listOf(id))
                // Deleted rows are removed locally instead of reloading, so page and lastPage keep
                // their values.
                items = items.filterNot { it.id == id }
                selectedIds = selectedIds - id
                onDone("已删除")
            } catch (e: Exception) {
                onDone(e.message ?: "删除失败")
            } finally { acting = false }
        }
    }

    /** 批量删除选中相册。 */
    fun batchDelete(onDone: (String) -> Unit) {
        if (selectedIds.isEmpty()) { onDone("请先选择相册"); return }
        // The ids are snapshotted before launching, so selection changes during the request don't
        // alter what gets deleted and filtered.
        val ids = selectedIds.toList()
        viewModelScope.launch {
            acting = true
            try {
                repo.deleteAlbums(ids)
                items = items.filterNot { it.id in ids }
                selectedIds = emptySet()
                manageMode = false
                onDone("已删除 ${ids.size} 个相册")
            } catch (e: Exception) {
                onDone(e.message ?: "批量删除失败")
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
                val data = repo.myAlbums(p)
                if (seq != loadSeq) return@launch
                items = if (replace) data.data else items + data.data
                page = data.currentPage
                lastPage = data.lastPage
            } catch (e: Exception) {
                // A failed append leaves error null and keeps the items already shown.
                if (replace) error = e.message ?: "加载失败"
            } finally { if (replace) loading = false else loadingMore = false }
        }
    }
}
