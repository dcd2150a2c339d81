/*
 * Holds the profile screen's state as Compose-observed values and keeps it in step with a local
 * cache and the repository. On creation it starts a cache read and a network fetch together, and a
 * fetched profile always wins over cached data. Each successful fetch is written back to the
 * cache. Logout clears the cache whatever the server replies, then calls back.
 */
package com.jalsavio.app.ui.profile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.ClientCache
import com.jalsavio.app.data.JalsavioRepository
import com.jalsavio.app.data.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: JalsavioRepository = (app as JalsavioApplication).repository
    private val cacheCtx: Context = app.applicationContext

    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var profile by mutableStateOf<UserProfile?>(null); private set
    var loggingOut by mutableStateOf(false); private set

    init {
        loadCached()
        refresh()
    }

    private fun loadCached() {
        viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) {
                ClientCache.get<UserProfile>(cacheCtx, CACHE_KEY_PROFILE, UserProfile::class.java)
            } ?: return@launch
            // Cached data must not overwrite a profile that has already been fetched.
            if (profile == null) profile = cached
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only when no profile, cached or fetched, is on screen yet, so
            // later refreshes keep the old profile visible.
            if (profile == null) loading = true
            error = null
            try {
                val fresh = repo.profile()
                profile = fresh
                withContext(Dispatchers.IO) { ClientCache.put(cacheCtx, CACHE_KEY_PROFILE, fresh) }
            } catch (e: Exception) {
                // A failed fetch keeps the previous profile and reports the exception message, or
                // fixed text when it has none.
                error = e.message ?: "获取账户信息失败"
            } finally {
                loading = false
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            loggingOut = true
            // A failed server logout still clears the local cache.
            runCatching { repo.logout() }
            withContext(Dispatchers.IO) { ClientCache.clear(cacheCtx) }
            loggingOut = false
            // Runs only after the cache clear has finished, back on the scope's main dispatcher.
            onDone()
        }
    }
}
