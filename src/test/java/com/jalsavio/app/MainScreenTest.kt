/*
 * Main screen (issue: main screen and profile): the tabs switch screens, and the system back
 * closes a sub page (the rows and the back arrow are ProfileTest's).
 */
package com.jalsavio.app

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class MainScreenTest : AppTest() {
    @Test
    fun tabsSwitchScreensAndSystemBackClosesSubPage() {
        launch("demo")
        clickText("上传")
        waitText("选择图片")
        clickText("我的")
        waitText("演示用户")
        waitText("兑换码").performScrollTo().performClick()
        waitText("立即兑换")
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("退出登录")
        clickText("图库")
        waitGone("演示用户")
    }
}
