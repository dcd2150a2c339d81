/*
 * Holds the paged list of personal tokens for a screen, loading page 1 at construction and
 * appending later pages on demand. Create and delete run in the view model scope and report a
 * result message through the caller's callback.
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
import com.jalsavio.app.data.TokenItem

import kotlinx.coroutines.launch

/** 个人令牌 ViewModel。 */
class TokensViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = (app as JalsavioApplication).repository
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<TokenItem>>(emptyList()); private set
    var page by mutableIntStateOf(1); private set
    var lastPage by mutableIntStateOf(1); private set
    private var loadingMore = false

    init { refresh() }

    fun refresh() = load(1, replace = true)
    /**
     * Does nothing while a refresh or another page is loading or once the last page is reached;
     * for example, on page 2 of 3 it fetches page 3.
     */
    fun loadMore() { if (!loading && !loadingMore && page < lastPage) load(page + 1, false) }

    var createdToken by mutableStateOf<String?>(null); private set
    fun create(name: String, abilities: List<String>, onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val created = repo.createToken(name, abilities)
                // The new token string is kept until clearCreated, and the list reloads from page
                // 1 so the token appears there.
                createdToken = created.token; refresh(); onDone("创建成功")
            } catch (e: Exception) {
                onDone(e.message ?: "创建失败")
            }
        }
    }
    fun clearCreated() { createdToken = null }
    fun delete(id: Int, onDone: (String) -> Unit) {
        viewModelScope.launch {
            try {
                repo.deleteTokens(listOf(id))
                // Removes the token locally instead of reloading, so page and lastPage stay as
                // they were.
                items = items.filter { t -> t.id != id }; onDone("已删除")
            } catch (e: Exception) {
                onDone(e.message ?: "删除失败")
            }
        }
    }

    // Bumped by each refresh, so a page still loading from before it is dropped, not appended.
    private var loadSeq = 0

    private fun load(p: Int, replace: Boolean) {
        val seq = if (replace) ++loadSeq else loadSeq
        viewModelScope.launch {
            // Only a refresh shows the loading flag and records errors; a failed append leaves the
            // current items and shows nothing.
            if (replace) loading = true else loadingMore = true
            error = null
            try {
                val data = repo.myTokens(p)
                if (seq != loadSeq) return@launch
                items = if (replace) data.data else items + data.data
                page = data.currentPage; lastPage = data.lastPage
            } catch (e: Exception) {
                if (replace) error = e.message ?: "加载失败"
            } finally {
                if (replace) loading = false else loadingMore = false
            }
        }
    }
}
