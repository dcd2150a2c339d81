/*
 * Submits the registration form. All six form states are read at click time, and everything that
 * follows runs in the success lambda, which runs only if the view model calls it.
 */
package com.jalsavio.app.ui.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

// 注册按钮点击处理：注册成功后清空并刷新验证码，toast 提示结果；已自动登录时回调 onLoggedIn。
internal class RegisterSubmitAction(
    private val focusManager: FocusManager,
    private val vm: LoginViewModel,
    private val username: MutableState<String>,
    private val nickname: MutableState<String>,
    private val email: MutableState<String>,
    private val regPassword: MutableState<String>,
    private val regConfirm: MutableState<String>,
    private val captchaAnswer: MutableState<String>,
    private val context: Context,
    private val onLoggedIn: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Focus is dropped from the active text field before the request is sent.
        focusManager.clearFocus()
        // The values are captured here, so edits made after the click do not change this request.
        vm.register(
            username.value, nickname.value, email.value,
            regPassword.value, regConfirm.value, captchaAnswer.value,
        ) { needVerify ->
            // 清空验证码输入并刷新新题
            captchaAnswer.value = ""; vm.refreshCaptcha()
            // True means email verification is still pending. False means the account is already
            // signed in.
            val msg = if (needVerify) "注册成功，验证邮件已发送到你的邮箱" else "注册成功，已自动登录"
            // A long toast is used because this message is longer than most.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            // Only a signed-in account moves on; with a pending verification no token was saved.
            if (!needVerify) onLoggedIn()
        }
    }
}
