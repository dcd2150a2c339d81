/*
 * Holds Compose-observable state for a subscriptions screen, loading the user profile and
 * subscription list from the app repository on creation and on each refresh. The two loads run as
 * separate coroutines, so a profile failure is ignored while a list failure sets error.
 */
package com.jalsavio.app.ui.more

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.JalsavioRepository
import com.jalsavio.app.data.SubscribeItem
import com.jalsavio.app.data.UserProfile
import kotlinx.coroutines.launch

class SubscriptionsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be JalsavioApplication.
     */
    private val repo: JalsavioRepository = (app as JalsavioApplication).repository

    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var items by mutableStateOf<List<SubscribeItem>>(emptyList()); private set
    var profile by mutableStateOf<UserProfile?>(null); private set

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // On failure the previous profile stays shown.
            runCatching { repo.profile() }.onSuccess { profile = it }
        }
        viewModelScope.launch {
            loading = true
            try {
                items = repo.subscribes()
                error = null
            } catch (e: Exception) {
                // Items keep their previous value; fallback text covers exceptions without a
                // message.
                error = e.message ?: "加载失败"
            } finally {
                // Runs on success or failure, so loading never stays stuck true.
                loading = false
            }
        }
    }
}
