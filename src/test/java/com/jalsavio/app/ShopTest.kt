/*
 * Shop (issue: plans, orders, redeem codes and subscriptions): browsing plans, pricing with
 * coupons, placing an order and its payment info, my orders, redeem codes and my subscriptions.
 */
package com.jalsavio.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import com.jalsavio.app.data.ClientCache
import com.jalsavio.app.ui.more.PlansSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL

/**
 * Walks the shop pages opened from the profile against the stub: the two plan groups and their
 * cache, coupon pricing, placing an order and reading its payment info, paged orders and
 * cancelling one, redeem codes, and the subscription tiles. Each test starts signed in through
 * openSubPage. Prices, order states and messages come from the stub, so the checks compare the
 * texts the screen shows with the stub's replies and, for payment, with the order page the stub
 * serves.
 */
class ShopTest : AppTest() {
    /**
     * Replaces the text of the page's single editable field; onNode fails if there are none or
     * several.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun clipboard() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()
    /**
     * Matches a node whose whole text is exactly t, rather than a substring.
     */
    private fun text(t: String) = SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString(t)))

    @Test
    fun plansShowBothGroupsAreCachedAndOverseasPlanIsBlocked() {
        openSubPage("购买服务")
        waitText("SVIP 会员")
        waitText("¥15.00 起")
        // The cached snapshot holding 4 plans shows that both groups were fetched and stored.
        compose.waitUntil(15_000) {
            ClientCache.get<PlansSnapshot>(app, "plans_snapshot", PlansSnapshot::class.java)?.plans?.size == 4
        }
        clickText("存储套餐")
        waitText("50 GB 扩容包")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("海外 100 GB 扩容包"))
        clickText("海外 100 GB 扩容包")
        waitText("暂不支持购买")
        clickText("知道了")
        waitGone("暂不支持购买")
        clickText("购买说明")
        clickText("看会员套餐")
        waitText("¥15.00 起")
    }

    @Test
    fun couponIsPricedByServerAndRefusedCouponShowsItsMessage() {
        openSubPage("购买服务")
        clickText("SVIP 会员")
        clickText("季付")
        type("SAVE10")
        compose.onNodeWithText("应用").performClick()
        // Quarterly at ¥40.00 with SAVE10 gives -¥4.00, so ¥36.00 is due, and the pay button
        // carries the same amount.
        waitText("原价 ¥40.00　优惠 -¥4.00")
        waitText("应付 ¥36.00")
        waitText("去支付 ¥36.00")
        type("OLD2023")
        compose.onNodeWithText("应用").performClick()
        waitText("优惠码已过期")
        // The refused coupon also clears the priced lines, so no due amount remains.
        waitGone("应付 ¥")
    }

    @Test
    fun orderWithPayChannelShowsPaymentInfoAndStaysUnpaid() {
        openSubPage("购买服务")
        clickText("存储套餐")
        clickText("10 GB 扩容包")
        clickText("去支付 ¥3.00")
        waitText("选择支付方式")
        waitText("订单号 JS")
        clickText("微信支付")
        // Picking a channel shows payment info that names the channel type.
        waitText("type: wxpay")
        clickText("复制链接")
        waitToast("支付链接已复制")
        val url = clipboard()
        assertTrue(url, url.contains("/pay/JS"))
        clickText("浏览器打开")
        var started: Intent? = null
        scenario!!.onActivity { started = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals(url, started!!.dataString)
        clickText("复制支付信息")
        waitToast("支付信息已复制")
        assertTrue(clipboard().contains("trade_no: JS"))
        clickText("完成")
        waitGone("支付信息")
        // Fetching the copied pay URL straight from the stub shows that the order is still unpaid
        // after 完成.
        assertTrue(URL(url).readText().contains("待支付"))
    }

    // A tall screen shows every order at once.
    @Test
    @Config(qualifiers = "+h2000dp")
    fun ordersArePagedAndAnUnpaidOneCanBeCanceled() {
        openSubPage("订单记录")
        waitText("已支付")
        waitText("已取消")
        val list = compose.onNode(hasScrollAction())
        // Scrolls the list until the 加载更多 button is composed, so tapTwice can find it.
        list.performScrollToNode(text("加载更多"))
        // two quick taps, both before page 2 arrives, load it once
        val hits = stub.hits("my/orders")
        tapTwice("加载更多")
        // the oldest seeded order (trade no …0013) comes with the second page
        val oldest = SemanticsMatcher("trade no 0013") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.endsWith("0013") } == true
        }
        // performScrollToNode throws while no such node exists, so runCatching polls until page 2
        // has arrived.
        compose.waitUntil(15_000) { runCatching { list.performScrollToNode(oldest) }.isSuccess }
        assertEquals(hits + 1, stub.hits("my/orders"))
        list.performScrollToNode(text("取消订单"))
        clickText("取消订单")
        waitToast("已取消")
        waitGone("取消订单")
        // Only the unpaid order offered 取消订单, so after cancelling no unpaid order or cancel button
        // is left.
        waitGone("待支付")
    }

    @Test
    fun redeemShowsServerMessageAndRefusals() {
        openSubPage("兑换码")
        clickText("立即兑换")
        waitText("请输入兑换码")
        type("JS-CAP-10G")
        clickText("立即兑换")
        // The second try with the same code is refused as already used.
        waitText("兑换成功，获得 永久容量 10 GB")
        clickText("立即兑换")
        waitText("兑换码已被使用")
        type("JS-NOPE")
        clickText("立即兑换")
        waitText("兑换码不存在")
    }

    @Test
    fun subscriptionsShowTilesAndBothLists() {
        openSubPage("我的套餐", "alice")
        waitText("账户等级")
        waitText("SVIP 会员（年付）")
        waitText("基础容量")
        waitText("1.00 GB")
        // the grade tile follows the profile, which loads apart from the list
        compose.waitUntil(15_000) { compose.onAllNodesWithText("SVIP 会员").fetchSemanticsNodes().isNotEmpty() }
        // The list shows both the membership and the storage groups.
        compose.onNodeWithText("存储套餐").assertExists()
    }
}
