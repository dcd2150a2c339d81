/*
 * Backs a screen that lists the user's support tickets with paging, shows one ticket's detail and
 * runs the create, urge, reply and close actions. All fields are Compose state, written from
 * coroutines in viewModelScope so the UI recomposes when they change. Each action sets acting
 * while it runs and reports a success or error text through its onDone callback. After a change
 * succeeds, the action re-fetches the detail, the list, or both.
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
import com.jalsavio.app.data.JalsavioRepository
import com.jalsavio.app.data.TicketDetailData
import com.jalsavio.app.data.TicketItem
import kotlinx.coroutines.launch

class TicketsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: JalsavioRepository = (app as JalsavioApplication).repository

    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<TicketItem>>(emptyList()); private set
    var page by mutableIntStateOf(1); private set
    var lastPage by mutableIntStateOf(1); private set
    private var loadingMore = false

    var detail by mutableStateOf<TicketDetailData?>(null); private set
    var detailLoading by mutableStateOf(false); private set
    var acting by mutableStateOf(false); private set
    /** 当前登录用户 id */
    var myId by mutableStateOf(0); private set

    init {
        refresh()
        // If the profile request fails, the error is dropped and myId stays 0.
        viewModelScope.launch { runCatching { repo.profile() }.onSuccess { myId = it.id } }
    }

    fun refresh() = load(1, replace = true)

    fun loadMore() {
        // Does nothing while a refresh or another page is loading, or once the last page is
        // reached. For example, with page 3 and lastPage 3 it returns at once.
        if (loading || loadingMore || page >= lastPage) return
        load(page + 1, replace = false)
    }

    // Bumped by each refresh, so a page still loading from before it is dropped, not appended.
    private var loadSeq = 0

    private fun load(p: Int, replace: Boolean) {
        val seq = if (replace) ++loadSeq else loadSeq
        viewModelScope.launch {
            if (replace) loading = true else loadingMore = true
            error = null
            try {
                val result = repo.myTickets(p)
                if (seq != loadSeq) return@launch
                // A refresh replaces the list, while loadMore appends the new page's rows to the
                // current ones.
                items = if (replace) result.data else items + result.data
                page = result.currentPage
                lastPage = result.lastPage
            } catch (e: Exception) {
                // Only refresh errors are shown. A failed loadMore keeps the list and page as they
                // were, so the next loadMore asks for the same page again.
                if (replace) error = e.message ?: "加载失败"
            } finally {
                if (replace) loading = false else loadingMore = false
            }
        }
    }

    fun create(title: String, level: Int, content: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            acting = true
            try {
                repo.createTicket(title, level, content)
                // refresh starts its own coroutine, so onDone runs before the reloaded list
                // arrives.
                refresh(); onDone("工单已提交")
            } catch (e: Exception) {
                onDone(e.message ?: "提交失败")
            } finally {
                acting = false
            }
        }
    }

    fun urge(issueNo: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            acting = true
            try {
                repo.urgeTicket(issueNo)
                // The detail is fetched again so the screen shows the ticket after the urge.
                onDone("已催单，管理员会收到提醒"); openDetail(issueNo)
            } catch (e: Exception) {
                onDone(e.message ?: "催单失败")
            } finally {
                acting = false
            }
        }
    }

    fun openDetail(issueNo: String) {
        viewModelScope.launch {
            detailLoading = true
            try {
                detail = repo.ticketDetail(issueNo)
            } catch (e: Exception) {
                // A failed fetch clears detail, which looks the same as closeDetail.
                detail = null
            } finally {
                detailLoading = false
            }
        }
    }

    fun closeDetail() { detail = null }

    fun reply(issueNo: String, content: String, onDone: (String) -> Unit) {
        // Blank content returns at once, with no request and no onDone call.
        if (content.isBlank()) return
        viewModelScope.launch {
            acting = true
            try {
                repo.replyTicket(issueNo, content)
                // 回复后重新拉取详情
                detail = repo.ticketDetail(issueNo)
                onDone("已回复")
            } catch (e: Exception) {
                onDone(e.message ?: "回复失败")
            } finally {
                acting = false
            }
        }
    }

    /** 关闭工单 */
    fun close(issueNo: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            acting = true
            try {
                // closeTickets takes a list, so the single issue number is wrapped in one.
                repo.closeTickets(listOf(issueNo))
                detail = repo.ticketDetail(issueNo)
                refresh(); onDone("工单已关闭")
            } catch (e: Exception) {
                onDone(e.message ?: "关闭失败")
            } finally {
                acting = false
            }
        }
    }
}
