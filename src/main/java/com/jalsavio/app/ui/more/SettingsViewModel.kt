/*
 * Holds account settings state for a Compose screen: it loads the user profile from the
 * application's repository on creation, and it validates and submits password changes. All fields
 * are Compose state with private setters, so the UI reads them and acts only through load or
 * changePassword.
 */
package com.jalsavio.app.ui.more

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.UserProfile
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Creation fails with a ClassCastException unless the running Application is a
     * JalsavioApplication.
     */
    private val repo = (app as JalsavioApplication).repository

    var profile by mutableStateOf<UserProfile?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    var saving by mutableStateOf(false)
        private set

    var message by mutableStateOf<String?>(null)
        private set

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            loading = true
            try {
                profile = repo.profile()
            } catch (e: Exception) {
                // A failed profile load keeps the previous value
            } finally {
                loading = false
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, setting message without starting a
     * request; for example, a 5-character password reports the length rule even when the
     * confirmation also differs.
     */
    fun changePassword(currentPassword: String, password: String, confirmation: String) {
        if (currentPassword.isBlank()) {
            message = "请输入原密码"
            return
        }
        if (password.length < 6) {
            message = "密码至少 6 位"
            return
        }
        if (password != confirmation) {
            message = "两次输入的密码不一致"
            return
        }
        viewModelScope.launch {
            saving = true
            message = null
            try {
                repo.updatePassword(currentPassword, password, confirmation)
                message = "密码修改成功"
            } catch (e: Exception) {
                message = e.message ?: "修改失败"
            } finally {
                saving = false
            }
        }
    }
}
