/*
 * Passes a captcha refresh request to the view model and holds no state of its own.
 */
package com.jalsavio.app.ui.login

private class RefreshCaptchaCallback(
    private val vm: LoginViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refreshCaptcha()
    }
}
