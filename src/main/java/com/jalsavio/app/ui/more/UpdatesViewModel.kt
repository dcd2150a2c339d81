/*
 * Loads the latest version and the sorted release history into Compose state for a screen, and
 * runs a separate manual update check whose result is kept in checkState and checkError. The init
 * block calls load once, and the screen can call it again. Both methods launch in viewModelScope
 * and can overlap, so whichever finishes last sets latest.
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
import com.jalsavio.app.data.VersionInfo
import com.jalsavio.app.data.VersionRelease
import com.jalsavio.app.ui.AppUpdate
import kotlinx.coroutines.launch

/** Drives the update check + version history. */
class UpdatesViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws if the Application is not a JalsavioApplication.
     */
    private val repo = (app as JalsavioApplication).repository

    /**
     * This starts as true so the screen shows loading until the first load finishes.
     */
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var latest by mutableStateOf<VersionInfo?>(null); private set
    var history by mutableStateOf<List<VersionRelease>>(emptyList()); private set

    var checkState by mutableStateOf(CheckState.Idle); private set
    var checkError by mutableStateOf<String?>(null); private set

    init { load() }

    fun load() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                latest = repo.version()
                // Sorts newest first, so version codes 3, 1, 2 become 3, 2, 1.
                history = repo.versionHistory().versions.sortedByDescending { it.versionCode }
            } catch (e: Exception) {
                // A fixed fallback message is used when the exception has no message.
                error = e.message ?: "获取版本信息失败"
            } finally {
                loading = false
            }
        }
    }

    /** Fetches the latest version and checks whether it is newer than the installed one. */
    fun check() {
        viewModelScope.launch {
            checkState = CheckState.Checking
            checkError = null
            try {
                val info = repo.version()
                latest = info
                checkState = if (AppUpdate.isNewer(info)) CheckState.HasUpdate else CheckState.UpToDate
            } catch (e: Exception) {
                // On failure, latest keeps its previous value.
                checkState = CheckState.Failed
                checkError = e.message ?: "检查失败，请稍后重试"
            }
        }
    }
}
