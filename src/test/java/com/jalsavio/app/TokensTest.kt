/*
 * API tokens (issue 8): the profile's "API Token" page lists, creates and deletes the user's
 * tokens against the stub.
 */
package com.jalsavio.app

import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "+h2000dp")
class TokensTest : AppTest() {
    /**
     * Labels of the eight ability toggles in the create dialog, all on at first: clicking every
     * one leaves none on and disables 创建.
     */
    private val labels = listOf("读取账号资料", "获取上传 Token", "上传图片", "查看图片列表", "删除图片", "查看相册", "删除相册", "查看存储线路")

    @Test
    fun listsTokensPaged() {
        launch("demo")
        // Nine tokens made through the repository fill the first page, so PicGo is not on it
        // (checked below) and shows only after paging.
        runBlocking { repeat(9) { app.repository.createToken("脚本 $it") } }
        clickText("我的"); clickText("API Token")
        waitText("脚本 8")
        waitText("创建于")
        assertEquals(0, compose.onAllNodesWithText("PicGo").fetchSemanticsNodes().size)
        // Two taps on 加载更多 must add exactly one request to my/tokens.
        val hits = stub.hits("my/tokens")
        tapTwice("加载更多")
        waitText("PicGo")
        // A token's abilities show as their names joined by 、.
        waitText("image:upload、image:list")
        waitGone("加载更多")
        assertEquals(hits + 1, stub.hits("my/tokens"))
    }

    @Test
    fun errorThenRetryShowsEmptyList() {
        launch("alice")
        clickText("我的")
        waitText("API Token")
        // Expiring alice's current token on the server side makes the page load fail and bring up
        // 重新加载; saving a fresh token then lets the retry load alice's empty list.
        stub.expireToken(app.tokenStore.cachedToken!!, false)
        clickText("API Token")
        waitText("重新加载")
        runBlocking { app.tokenStore.save(stub.tokenFor("alice"), "alice") }
        clickText("重新加载")
        waitText("还没有创建 API Token")
    }

    @Test
    fun reopenedPageLoadsAfresh() {
        openSubPage("API Token", "alice")
        waitText("还没有创建 API Token")
        clickIcon("返回")
        // Created while the page is closed, so seeing it after reopening shows the page does not
        // reuse its old list.
        runBlocking { app.repository.createToken("部署脚本") }
        waitText("API Token").performScrollTo().performClick()
        waitText("部署脚本")
    }

    @Test
    fun pullOnTheEmptyListReloads() {
        openSubPage("API Token", "alice")
        val empty = waitText("还没有创建 API Token")
        runBlocking { app.repository.createToken("部署脚本") }
        // Swipes down 600 pixels from the empty message's centre: pulling on an empty list must
        // still reload.
        empty.performTouchInput { swipe(center, center + Offset(0f, 600f)) }
        waitText("部署脚本")
    }

    @Test
    fun createsTokenShownOnceAndCopied() {
        openSubPage("API Token")
        waitText("PicGo")
        clickText("创建 Token")
        waitText("创建 API Token")
        val confirm = compose.onNodeWithText("创建")
        confirm.assertIsNotEnabled()
        compose.onNodeWithText("名称").performTextInput("CI")
        confirm.assertIsEnabled()
        labels.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        // With every ability cleared 创建 is disabled again; turning on 上传图片 alone re-enables it, so
        // the token gets only image:upload.
        confirm.assertIsNotEnabled()
        compose.onNodeWithText("上传图片").performScrollTo().performClick()
        confirm.assertIsEnabled().performClick()
        waitText("Token 已创建")
        waitToast("创建成功")
        compose.onNodeWithText("复制").performClick()
        waitToast("Token 已复制")
        // The clipboard's first item must equal the token text the dialog shows.
        val token = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        compose.onNodeWithText(token).assertExists()
        clickText("关闭")
        waitGone("Token 已创建")
        waitText("CI")
        val created = runBlocking { app.repository.myTokens(1).data.first { it.name == "CI" } }
        assertEquals(listOf("image:upload"), created.abilities)
    }

    @Test
    fun deletesTokenFromItsCard() {
        openSubPage("API Token")
        waitText("备份脚本")
        clickIcon("删除")
        waitToast("已删除")
        waitGone("备份脚本")
        // Only PicGo is left, so the icon clicked belonged to 备份脚本's card.
        assertEquals(listOf("PicGo"), runBlocking { app.repository.myTokens(1).data.map { it.name } })
    }
}

