/*
 * Support tickets (issue 10): the profile's "我的工单" page lists, creates, shows, answers, urges
 * and closes the user's tickets against the stub.
 */
package com.jalsavio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Robolectric qualifier giving a 2000dp-tall screen, so more list rows and dialog content fit
 * without scrolling.
 */
@Config(qualifiers = "+h2000dp")
class TicketsTest : AppTest() {
    private val first = "上传大图失败"

    /**
     * Blocks on the repository's first page of tickets and returns the issue number of the first
     * exact title match; no match or a null number throws.
     */
    private fun issueNo(title: String) = runBlocking { app.repository.myTickets(1).data.first { it.title == title }.issueNo!! }

    /** Opens the ticket [title] from the list; its detail dialog shows. */
    private fun openTicket(title: String = first) {
        openSubPage("我的工单")
        clickText(title)
        waitText("输入回复")
    }

    /**
     * Counts only nodes with a dialog among their ancestors, so the same text on a list card
     * behind the dialog is ignored.
     */
    private fun inDialog(text: String) = compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsTicketsPaged() {
        openSubPage("我的工单")
        waitText(first)
        waitText("有新回复"); waitText("已回复"); waitText("优先级：中"); waitText(issueNo(first))
        waitText(runBlocking { app.repository.myTickets(1).data.first().createTime!! })
        // Two taps on 加载更多 must add exactly one request, and the second page ends the list: 历史咨询
        // 10 shows and the button goes.
        val hits = stub.hits("my/tickets")
        tapTwice("加载更多")
        waitText("历史咨询 10")
        waitGone("加载更多")
        assertEquals(hits + 1, stub.hits("my/tickets"))
    }

    @Test
    fun createsTicketRefusingBlankFields() {
        openSubPage("我的工单")
        waitText(first)
        clickText("提交工单")
        waitText("工单标题")
        // With only the title filled, submitting keeps the dialog and sends nothing: the request
        // count stays put.
        val posts = stub.hits("my/tickets")
        compose.onNodeWithText("工单标题").performTextInput("无法登录")
        compose.onNodeWithText("提交").performClick()
        waitText("问题描述")
        assertEquals(posts, stub.hits("my/tickets"))
        compose.onNodeWithText("高").performClick()
        waitText("✓ 高")
        compose.onNodeWithText("问题描述").performTextInput("输入密码后没有反应")
        compose.onNodeWithText("提交").performClick()
        waitToast("工单已提交")
        waitText("无法登录")
        // The 高 choice is stored as level 3.
        assertEquals(3, runBlocking { app.repository.myTickets(1).data.first { it.title == "无法登录" }.level })
    }

    @Test
    fun showsConversationWithImagesScrolledToLastReply() {
        runBlocking { app.tokenStore.save(stub.tokenFor("demo"), "demo") }
        val no = issueNo(first)
        // Twenty-five long replies push the conversation past the dialog's height, so the last
        // reply shows only if the view scrolled to the end.
        repeat(25) { stub.addSupportReply(no, "第 $it 次跟进：我们正在排查这个问题，请耐心等待。") }
        // One Markdown image and one bare image URL on its own line: both must render, giving two
        // nodes described 工单图片.
        stub.addSupportReply(no, "请看截图 ![图](${stub.siteUrl()}i/a.png)\n${stub.siteUrl()}i/b.jpg")
        openTicket()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("工单图片").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("请看截图").assertIsDisplayed()
    }

    @Test
    fun replyAppearsAndDraftClears() {
        openTicket()
        waitText("上传 12 MB 的图片时提示失败"); waitText("—————— 回复 ——————")
        compose.onNodeWithText("输入回复").performTextInput("好的，谢谢")
        compose.onNodeWithText("发送").performClick()
        waitToast("已回复")
        waitText("好的，谢谢")
        waitText("输入回复")
    }

    @Test
    fun urgeShowsServerMessage() {
        openTicket()
        clickText("催一催")
        waitToast("已催单，管理员会收到提醒")
        clickText("催一催")
        // An immediate second urge is refused with a rate-limit message shown as the toast.
        waitToast("催单过于频繁，请 10 分钟后再试")
    }

    @Test
    fun closedTicketShowsClosedAndRefusesReplies() {
        openTicket()
        assertEquals(false, inDialog("已关闭"))
        clickText("关闭工单")
        waitToast("工单已关闭")
        compose.waitUntil(15_000) { inDialog("已关闭") }
        // Typing still works after closing; only sending is refused.
        compose.onNodeWithText("输入回复").performTextInput("还在吗")
        compose.onNodeWithText("发送").performClick()
        waitToast("工单已关闭，无法回复")
    }
}
