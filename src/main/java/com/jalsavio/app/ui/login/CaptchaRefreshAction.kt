/*
 * Passes a captcha refresh request to the view model and holds no state of its own.
 */
package com.jalsavio.app.ui.login

internal class CaptchaRefreshAction(
    private val vm: LoginViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refreshCaptcha()
    }
}
