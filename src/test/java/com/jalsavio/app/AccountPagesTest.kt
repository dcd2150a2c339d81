/*
 * Account pages (issues 7 and 11): my albums (list, paging, refresh, create, delete, batch
 * delete), violation records (list, paging, appeal, delete) and account settings (details,
 * password change), each opened from the profile against the stub.
 */
package com.jalsavio.app

import android.content.DialogInterface
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts MainActivity signed in with a session the stub no longer accepts nor refreshes. */
fun AppTest.launchExpired() {
    val t = AppTest.stub.tokenFor("demo")
    AppTest.stub.expireToken(t, false)
    // The token is saved before launch, so MainActivity starts already signed in with it;
    // runBlocking makes sure the save has finished first.
    runBlocking { app.tokenStore.save(t, "demo") }
    launch()
}

/**
 * Each test opens a page from the profile through openSubPage and works against the stub, using
 * stub.hits to check how many requests a step sent.
 */
class AccountPagesTest : AppTest() {
    /** A request to the stub's API as another client would send it; returns the body. */
    private fun api(method: String, path: String, body: String, token: String? = stub.tokenFor("demo")): String {
        val c = URL(stub.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // doOutput is set for every method, so a body is always written, even an empty one.
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream sends the request; a 4xx or 5xx reply makes HttpURLConnection throw,
        // which fails the test.
        return c.inputStream.bufferedReader().readText()
    }


    /**
     * Confirms the latest AlertDialog recorded by Robolectric by clicking its positive button.
     */
    private fun confirmPlatformDialog() =
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Finds an editable field by its label; hasSetTextAction excludes plain text nodes with the
     * same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Opens the profile row [row] again with a dead session (the profile shows from its cache): an error with retry. */
    private fun reopenExpired(row: String) {
        // The running activity is closed first, so launchExpired starts a fresh one with the dead
        // session.
        scenario!!.close()
        launchExpired()
        clickText("我的")
        // Once the profile's own refresh has failed, its refresh icon is enabled again.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("刷新") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        waitText(row).performScrollTo().performClick()
        // The page's own request has failed once its retry label 重新加载 appears.
        waitText("重新加载")
    }

    @Test
    fun albumsListPagesRefreshesAndShowsErrors() {
        // Nine albums are created before the page opens, and the assertion below checks that the
        // stub's 旅行 album is then off the first page.
        for (i in 1..9) api("POST", "my/albums", """{"name":"A$i","intro":"","permission":1}""")
        openSubPage("我的相册")
        waitText("A9")
        assertTrue(compose.onAllNodesWithText("旅行").fetchSemanticsNodes().isEmpty())
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        val hits = stub.hits("my/albums")
        tapTwice("加载更多")
        waitText("2024 年旅行照片")
        waitText("5 张 · 公开")
        // Two quick taps on 加载更多 must send exactly one more request.
        assertEquals(hits + 1, stub.hits("my/albums"))
        api("POST", "my/albums", """{"name":"新来的","intro":"","permission":0}""")
        // After an album is created outside the app, a swipe from near the top to near the bottom
        // triggers pull-to-refresh.
        compose.onNode(hasScrollAction()).performScrollToIndex(0).performTouchInput { swipeDown(top + 20, bottom - 20, 600) }
        // The list keeps its first row on refresh, so the new album above it is scrolled to.
        compose.waitUntil(15_000) {
            compose.onNode(hasScrollAction()).performScrollToIndex(0)
            compose.onAllNodesWithText("新来的").fetchSemanticsNodes().isNotEmpty()
        }
        reopenExpired("我的相册")
    }

    @Test
    fun createAlbumRefusesBlankName() {
        openSubPage("我的相册")
        waitText("截图")
        clickText("新建相册")
        waitText("创建相册")
        val hits = stub.hits("my/albums")
        compose.onNodeWithText("创建").performClick()
        compose.waitForIdle()
        waitText("相册名称")
        // Pressing 创建 with an empty name keeps the dialog open, since its 相册名称 field is still
        // shown, and sends no request, since the hit count is unchanged.
        assertEquals(hits, stub.hits("my/albums"))
        field("相册名称").performTextReplacement("家人")
        field("相册简介").performTextReplacement("周末聚会")
        compose.onNodeWithText("私密").performClick()
        // The chosen permission is marked with a ✓ prefix.
        waitText("✓ 私密")
        compose.onNodeWithText("创建").performClick()
        waitToast("创建成功")
        waitText("周末聚会")
        waitText("0 张 · 私密")
    }

    @Test
    fun deleteOneThenManageSelectAllAndBatchDelete() {
        openSubPage("我的相册")
        waitText("截图")
        clickIcon("删除")
        // The title check proves that the dialog being confirmed is the platform dialog.
        assertEquals("删除相册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        confirmPlatformDialog()
        waitToast("已删除")
        waitGone("截图")
        clickText("管理")
        waitText("完成")
        clickText("全选")
        waitText("取消全选")
        // Only one album is left after the single delete, so 全选 selects one and the button reads
        // 删除(1).
        clickText("删除(1)")
        assertEquals("批量删除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        confirmPlatformDialog()
        waitToast("已删除 1 个相册")
        waitText("还没有相册")
    }

    @Test
    fun violationsListPagesAppealsDeletesAndShowsEmptyAndError() {
        openSubPage("违规记录")
        waitText("图片含有违规广告信息")
        waitText("待处理")
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("违规图片").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("申诉")[0].performClick()
        waitToast("申诉已提交，我们会在 1-3 个工作日内处理")
        // the appealed card shows its new state at once
        waitGone("待处理")
        compose.onAllNodesWithText("删除图片")[0].performClick()
        waitToast("图片已删除")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("申诉中").fetchSemanticsNodes().size == 1 }
        // Record 9 is not on screen before paging, and record 8 must appear after 加载更多.
        assertTrue(compose.onAllNodesWithText("历史违规记录 9").fetchSemanticsNodes().isEmpty())
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        clickText("加载更多")
        waitText("历史违规记录 8")
        reopenExpired("违规记录")
        scenario!!.close()
        // For alice the page must show the empty state 没有违规记录.
        openSubPage("违规记录", "alice")
        waitText("没有违规记录")
    }

    @Test
    fun settingsShowAccountAndChangePassword() {
        openSubPage("账号设置")
        listOf("demo@example.com", "演示用户", "用户组", " / ").forEach { waitText(it) }
        // Each submit replaces all three fields and waits for its message, so one run checks every
        // refusal before the success.
        fun submit(current: String, new: String, confirm: String, message: String) {
            field("原密码").performScrollTo().performTextReplacement(current)
            field("新密码").performTextReplacement(new)
            field("确认新密码").performTextReplacement(confirm)
            compose.onNodeWithText("确认修改").performScrollTo().performClick()
            waitText(message)
        }
        // The cases go in order: empty current password, new password under six characters,
        // mismatched confirmation, wrong current password, then success.
        submit("", "newpass99", "newpass99", "请输入原密码")
        submit("demo1234", "abc", "abc", "密码至少 6 位")
        submit("demo1234", "newpass99", "newpass98", "两次输入的密码不一致")
        submit("wrong123", "newpass99", "newpass99", "当前密码不正确")
        submit("demo1234", "newpass99", "newpass99", "密码修改成功")
        // A login through the API with the new password and no token shows that the change reached
        // the stub.
        assertTrue(api("POST", "auth/login", """{"account":"demo","password":"newpass99"}""", null).contains("\"status\":true"))
    }
}
