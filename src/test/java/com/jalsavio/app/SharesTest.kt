/*
 * Shares (issue 7, jobs 4–6): the profile's "我的分享" page lists the user's share links page by
 * page, copies one and deletes one against the stub.
 */
package com.jalsavio.app

import android.content.ClipboardManager
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Opens the profile's 我的分享 page as demo on a tall screen and checks paging, copying and deleting
 * share links. Links are counted as text nodes that contain the stub's site URL followed by "s/".
 */
@Config(qualifiers = "+h2000dp")
class SharesTest : AppTest() {
    private fun links() = compose.onAllNodesWithText(stub.siteUrl() + "s/", substring = true).fetchSemanticsNodes().size
    private fun firstUrl() = runBlocking { app.repository.myShares(1).data.first().url!! }

    @Test
    fun listsSharesBeyondFirstPage() {
        openSubPage("我的分享")
        waitText(stub.siteUrl() + "s/")
        assertEquals(10, links())
        val hits = stub.hits("my/shares")
        tapTwice("加载更多")
        // 10 links on page 1 plus 3 more make 13. The request count rising by exactly one shows
        // that the double tap loaded page 2 only once.
        compose.waitUntil(15_000) { links() == 13 }
        waitGone("加载更多")
        assertEquals(hits + 1, stub.hits("my/shares"))
    }

    @Test
    fun copiesShareLink() {
        openSubPage("我的分享")
        waitText(firstUrl())
        clickIcon("复制链接")
        waitToast("分享链接已复制")
        assertEquals(firstUrl(), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun deletesShare() {
        openSubPage("我的分享")
        val url = firstUrl()
        waitText(url)
        clickIcon("删除")
        waitToast("已删除")
        waitGone(url)
        // Deleting one share takes the server's total from 13 to 12.
        assertEquals(12, runBlocking { app.repository.myShares(1).total })
    }
}
