/*
 * Profile (issue 4): the account view (error and retry, refresh icon, cache shown on the next
 * open) and every sub page opened from its rows and promo card.
 */
package com.jalsavio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalsavio.app.data.ClientCache
import com.jalsavio.app.data.UserProfile
import com.jalsavio.app.ui.more.SubPage
import com.jalsavio.app.ui.profile.CACHE_KEY_PROFILE
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ProfileTest : AppTest() {
    @Test
    fun profileShowsAccountRetriesRefreshesAndIsCached() {
        launchExpired()
        clickText("我的")
        waitText("重新加载")
        runBlocking { app.tokenStore.save(stub.tokenFor("demo"), "demo") }
        clickText("重新加载")
        listOf("演示用户", "demo@example.com", "容量", "%", "图片", "剩余容量", "解锁 CDN-OS 加速").forEach { waitText(it) }
        val n = stub.hits("profile")
        clickIcon("刷新")
        compose.waitUntil(15_000) { stub.hits("profile") > n }
        compose.waitUntil(15_000) { ClientCache.get<UserProfile>(app, CACHE_KEY_PROFILE, UserProfile::class.java) != null }
        // Next open, the session dead: the cached profile shows, not the error.
        scenario!!.close()
        launchExpired()
        clickText("我的")
        waitText("demo@example.com")
        compose.waitUntil(15_000) { stub.hits("profile") > n + 1 }
        compose.waitForIdle()
        waitText("演示用户")
    }

    @Test
    fun everyRowAndThePromoCardOpenTheirSubPage() {
        launch("demo")
        clickText("我的")
        waitText("演示用户")
        fun opens(title: String, label: String = title) {
            compose.onNodeWithText(label).performScrollTo().performClick()
            waitGone("退出登录")
            waitText(title)
            clickIcon("返回")
            waitText("退出登录")
        }
        SubPage.entries.forEach { opens(it.title) }
        opens("购买服务", "去看看")
    }
}
