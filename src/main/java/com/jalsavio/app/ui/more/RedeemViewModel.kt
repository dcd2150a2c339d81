/*
 * Redeems a code through the application's repository and exposes progress and result text as
 * Compose state for the UI to observe.
 */
package com.jalsavio.app.ui.more

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import kotlinx.coroutines.launch

class RedeemViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the app's Application to be JalsavioApplication; any other type throws
     * ClassCastException at construction.
     */
    private val repo = (app as JalsavioApplication).repository

    var submitting by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    fun redeem(code: String) {
        // Blank input gets a prompt message locally and never launches a request.
        if (code.isBlank()) {
            message = "请输入兑换码"
            return
        }
        viewModelScope.launch {
            submitting = true
            message = null
            try {
                message = repo.redeem(code.trim())
            } catch (e: Exception) {
                message = e.message ?: "兑换失败"
            } finally {
                submitting = false
            }
        }
    }
}
