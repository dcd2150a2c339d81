/*
 * Main screen (issue: main screen and profile): the tabs, and every sub page opened from the
 * profile with its title, closed by the back arrow or the system back.
 */
package com.jalsavio.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalsavio.app.ui.more.SubPage
import org.junit.Test

class MainScreenTest : AppTest() {
    @Test
    fun tabsSwitchBetweenGalleryUploadAndProfile() {
        launch("demo")
        clickText("上传")
        waitText("选择图片")
        clickText("我的")
        waitText("演示用户")
        clickText("图库")
        waitGone("演示用户")
    }

    @Test
    fun everySubPageOpensFromTheProfileAndBackReturns() {
        launch("demo")
        clickText("我的")
        SubPage.entries.forEachIndexed { i, page ->
            waitText(page.title).performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("退出登录").fetchSemanticsNodes().isEmpty() }
            if (i % 2 == 0) clickIcon("返回") else scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitText("退出登录")
        }
    }
}
