/*
 * Backs the login and registration screen: it exchanges a code, logs in with a password or
 * registers through the shared repository. Results reach the UI only through Compose state fields,
 * and success is reported by calling the caller's callback. Registration options load on
 * construction and set the password minimum and whether verification follows. The captcha id and
 * question come from refreshCaptcha, and register refuses to submit while no id is held.
 */
package com.jalsavio.app.ui.login

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.JalsavioRepository
import com.jalsavio.app.data.RegisterOptions
import com.jalsavio.app.data.RegisterRequest
import kotlinx.coroutines.launch

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast needs the application class to be JalsavioApplication, or construction throws.
     */
    private val repo: JalsavioRepository = (app as JalsavioApplication).repository

    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    var options by mutableStateOf<RegisterOptions?>(null)
        private set
    var captcha by mutableStateOf<String?>(null)
        private set
    /**
     * An empty id means no usable captcha, and register blocks on that.
     */
    var captchaId by mutableStateOf("")
        private set
    var captchaLoading by mutableStateOf(false)
        private set

    init {
        loadOptions()
    }

    fun exchange(code: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val r = repo.exchange(code)
                // A blank server message falls back to a fixed text, so error is never left empty
                // on failure. Without a token nothing was saved, so that counts as a failure.
                if (r.status && !r.data?.token.isNullOrBlank()) onSuccess() else error = r.message.ifBlank { "快捷登录失败，请重试" }
            } catch (e: Exception) {
                error = e.message ?: "网络异常，请检查网络后重试"
            } finally {
                loading = false
            }
        }
    }

    private fun loadOptions() {
        viewModelScope.launch {
            // A null result becomes RegisterOptions(false); exceptions are not caught here.
            options = repo.registerOptions() ?: RegisterOptions(false)
        }
    }

    fun clearError() { error = null }

    fun refreshCaptcha() {
        viewModelScope.launch {
            captchaLoading = true
            // A failed fetch clears the id, so register asks for a refresh instead of submitting.
            runCatching { repo.captcha() }
                .onSuccess { captchaId = it.id; captcha = it.question }
                .onFailure { captchaId = ""; captcha = null }
            captchaLoading = false
        }
    }

    fun login(account: String, password: String, onSuccess: () -> Unit) {
        // The check runs before any coroutine starts, so loading is never set for empty input.
        if (account.isBlank() || password.isBlank()) {
            error = "请输入账号和密码"
            return
        }
        viewModelScope.launch {
            loading = true; error = null
            try {
                val r = repo.login(account, password)
                if (r.status) onSuccess() else error = r.message.ifBlank { "登录失败" }
            } catch (e: Exception) {
                error = e.message ?: "网络异常，请检查网络后重试"
            } finally {
                loading = false
            }
        }
    }

    fun register(username: String, name: String, email: String, password: String,
                 confirm: String, answer: String, onSuccess: (needVerify: Boolean) -> Unit) {
        // Until options load, the minimum is 8, so a 7-character password is rejected.
        val min = options?.passwordMin ?: 8
        val u = username.trim(); val n = name.trim(); val mail = email.trim()
        // Rules run in order and the first match sets the message. The password is checked
        // untrimmed while the other fields are trimmed.
        error = when {
            u.isBlank() -> "请输入用户名"
            u.length > 30 -> "用户名最多 30 个字符"
            n.isBlank() -> "请输入昵称"
            mail.isBlank() -> "请输入邮箱"
            !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(mail) -> "邮箱格式不正确"
            password.length < min -> "密码至少 $min 位"
            password != confirm -> "两次输入的密码不一致"
            answer.isBlank() -> "请输入验证码计算结果"
            captchaId.isBlank() -> "验证码已失效，请刷新"
            else -> null
        }
        if (error != null) return
        viewModelScope.launch {
            loading = true
            try {
                val r = repo.register(
                    RegisterRequest(
                        u, n, mail,
                        password, confirm,
                        captchaId, answer.trim()
                    )
                )
                // If options never loaded, needVerify is reported as false.
                if (r.status) onSuccess(options?.needVerify == true)
                else { error = r.message.ifBlank { "注册失败" }; refreshCaptcha() }
            } catch (e: Exception) {
                error = e.message ?: "网络异常，请检查网络后重试"
                refreshCaptcha()
            } finally {
                loading = false
            }
        }
    }
}
