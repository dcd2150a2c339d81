/*
 * Opens the site's app authorization page in the browser and finishes at once. The page follows
 * the API's base-URL setting and sends the user back with jalsavio://auth?code=…, which
 * MainActivity hands to AuthLink for LoginScreen to exchange.
 */
package com.jalsavio.app.ui.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.jalsavio.app.data.ApiClient
import okhttp3.HttpUrl.Companion.toHttpUrl

/** 站点根地址（随 ApiClient.baseUrl），如 https://jalsavio.cn/。 */
internal fun siteRoot(): String = ApiClient.baseUrl.toHttpUrl().resolve("/").toString()

/** 应用授权页：登录后跳回 jalsavio://auth?code=…。 */
internal fun appAuthUrl(): String = siteRoot() + "app-auth"

class AuthBridgeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appAuthUrl()))) }
            .onFailure { Toast.makeText(applicationContext, "没有可用的浏览器", Toast.LENGTH_SHORT).show() }
        finish()
    }
}
