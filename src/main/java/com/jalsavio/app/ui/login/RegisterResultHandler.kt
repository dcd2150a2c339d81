/*
 * Runs after a registration succeeds. It clears the typed captcha answer and asks the view model
 * for a new captcha. It then shows a long toast whose text depends on whether a verification email
 * was sent, and finally calls onLoggedIn unless verification is pending (no token was saved then).
 */
package com.jalsavio.app.ui.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class RegisterResultHandler(
    val vm: LoginViewModel,
    val context: Context,
    val onLoggedIn: () -> Unit,
    val captchaAnswerState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(emailSent: Boolean) {
        captchaAnswerState.value = ""
        vm.refreshCaptcha()
        Toast.makeText(context, if (emailSent) "注册成功，验证邮件已发送到你的邮箱" else "注册成功，已自动登录", Toast.LENGTH_LONG).show()
        if (!emailSent) onLoggedIn()
    }
}
