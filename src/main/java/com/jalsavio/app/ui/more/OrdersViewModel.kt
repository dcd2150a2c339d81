/*
 * Exposes the user's orders as paged Compose state, fetched from the repository in viewModelScope;
 * construction loads page one, loadMore appends later pages, and cancel triggers a full reload.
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
import com.jalsavio.app.data.OrderItem
import kotlinx.coroutines.launch

/** 订单列表：loading/error/items/page + refresh/loadMore/cancel。 */
class OrdersViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the app's Application to be JalsavioApplication.
     */
    private val repo = (app as JalsavioApplication).repository
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<OrderItem>>(emptyList()); private set
    var page by mutableIntStateOf(1); private set
    var lastPage by mutableIntStateOf(1); private set
    private var loadingMore = false

    init { refresh() }
    fun refresh() = load(1, true)
    /**
     * Example: after page 2 loads with lastPage 5, this fetches page 3; on the last page it does
     * nothing.
     */
    fun loadMore() { if (!loading && !loadingMore && page < lastPage) load(page + 1, false) }

    fun cancel(id: Int, onDone: (String) -> Unit) {
        viewModelScope.launch {
            // refresh only launches a reload, so onDone runs before the new list arrives.
            try { repo.cancelOrders(listOf(id)); refresh(); onDone("已取消") }
            catch (e: Exception) { onDone(e.message ?: "取消失败") }
        }
    }

    // Bumped by each refresh, so a page still loading from before it is dropped, not appended.
    private var loadSeq = 0

    private fun load(p: Int, replace: Boolean) {
        val seq = if (replace) ++loadSeq else loadSeq
        viewModelScope.launch {
            // 仅整页刷新时显示加载状态；加载更多时静默追加
            if (replace) loading = true else loadingMore = true; error = null
            try {
                val data = repo.myOrders(p)
                if (seq != loadSeq) return@launch
                items = if (replace) data.data else items + data.data
                page = data.currentPage; lastPage = data.lastPage
            } catch (e: Exception) { if (replace) error = e.message ?: "加载失败" }
            finally { if (replace) loading = false else loadingMore = false }
        }
    }
}
