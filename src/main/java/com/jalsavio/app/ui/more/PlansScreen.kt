/*
 * 购买服务：会员 / 存储两组套餐（先显示缓存，再静默刷新）。点套餐打开详情：选价格选项、填优惠码
 * 由服务端试算、下单；下单成功后选支付方式，显示支付信息（浏览器打开 / 复制）。海外套餐只弹出
 * 暂不支持的提示。点击处理都来自本页的 Action / Handler / Label 小件。
 */
package com.jalsavio.app.ui.more

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.data.PlanItem
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.SegmentedRow
import com.jalsavio.app.ui.Tag
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens
import java.util.Locale

/**
 * All dialog and form state lives here in remembered values, while plans, quotes, the order and
 * the payment result come from PlansViewModel; selectedIndex and coupon are shared by the plan
 * list and the detail dialog.
 */
@Composable
fun PlansScreen() {
    val context = LocalContext.current
    val vm: PlansViewModel = viewModel()
    // The tab is kept as the string "membership" or "storage"; only "membership" is ever compared,
    // so any other value acts as storage.
    val tab = remember { mutableStateOf("membership") }
    val guideOpen = remember { mutableStateOf(false) }
    val blockedPlan = remember { mutableStateOf<PlanItem?>(null) }
    val detailPlan = remember { mutableStateOf<PlanItem?>(null) }
    val selectedIndex = remember { mutableStateOf(0) }
    val coupon = remember { mutableStateOf("") }
    // Recomputed on each recomposition: the membership tab keeps plans with isMembership true and
    // the storage tab those with false.
    val current = vm.plans.filter { it.isMembership == (tab.value == "membership") }

    RefreshableBox(vm.loading && vm.plans.isNotEmpty(), PlansScreenRefresh(vm), Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = Dimens.pagePadding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The segmented control maps index 0 to membership and 1 to storage in both
                // directions.
                SegmentedRow(
                    listOf("会员套餐", "存储套餐"),
                    if (tab.value == "membership") 0 else 1,
                    { tab.value = if (it == 0) "membership" else "storage" },
                    Modifier.weight(1f),
                )
                TextButton(onClick = { guideOpen.value = true }) { Text("购买说明") }
            }
            if (vm.isSvip) Text("当前为 SVIP 会员", style = AppType.caption, color = MaterialTheme.colorScheme.primary)
            // vm.message is shown here only while no order is open; with an order it appears
            // inside the order dialog instead, so it never shows twice.
            if (vm.order == null) vm.message?.let { Text(it, style = AppType.caption, color = MaterialTheme.colorScheme.error) }
            when {
                vm.loading && vm.plans.isEmpty() -> LoadingBox()
                vm.error != null && vm.plans.isEmpty() -> ErrorBox(vm.error!!, PlansScreenRefresh(vm))
                // Emptiness is judged on the filtered list, so one tab can show the empty box
                // while the other lists plans.
                current.isEmpty() -> EmptyBox("暂无可购买的套餐")
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(Dimens.space3),
                    content = PlansScreenLazyContent(current, vm, blockedPlan, detailPlan, selectedIndex, coupon),
                )
            }
        }
    }

    // The confirm button receives tab as well as guideOpen, while both close paths use
    // PlansScreenGuideClose.
    if (guideOpen.value) {
        AlertDialog(
            onDismissRequest = PlansScreenGuideClose(guideOpen),
            title = { Text("购买说明") },
            text = { Text("会员套餐提升账户等级与权益，存储套餐增加存储空间；购买后在「我的套餐」查看有效期与容量。") },
            confirmButton = { TextButton(onClick = PlansScreenGuideDismiss(guideOpen, tab)) { Text("看会员套餐") } },
            dismissButton = { TextButton(onClick = PlansScreenGuideClose(guideOpen)) { Text("关闭") } },
        )
    }
    // A non-null blockedPlan shows the overseas notice, falling back to "套餐" for a missing name;
    // both of its exits use PlansScreenClearBlockedPlan.
    blockedPlan.value?.let { plan ->
        AlertDialog(
            onDismissRequest = PlansScreenClearBlockedPlan(blockedPlan),
            title = { Text("暂不支持购买") },
            text = { Text("「${plan.name ?: "套餐"}」为海外套餐，暂不支持在 App 内购买。") },
            confirmButton = { TextButton(onClick = PlansScreenClearBlockedPlan(blockedPlan)) { Text("知道了") } },
        )
    }
    // A non-null detailPlan opens the detail dialog, which also receives detailPlan so its cancel
    // and order actions can act on it.
    detailPlan.value?.let { PlanDetailDialog(it, vm, selectedIndex, coupon, detailPlan) }
    // onDismissRequest is empty, so tapping outside or pressing back leaves this dialog open; its
    // only button calls vm.clearPay.
    vm.order?.let { order ->
        val pay = vm.payResult
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (pay == null) "选择支付方式" else "支付信息") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.space2)) {
                    Text("订单号 ${order.tradeNo.orEmpty()}", style = AppType.caption)
                    // Until a payment result exists, one button per payment channel is listed;
                    // once it does, the result's fields are shown instead.
                    if (pay == null) {
                        vm.payChannels.forEach { ch ->
                            TextButton(onClick = PayDialogChannelClick({ vm.payWithChannel(order.id, it) }, ch)) {
                                PayDialogChannelLabel(ch)
                            }
                        }
                    } else {
                        PayInfo(context, pay)
                    }
                    vm.message?.let { Text(it, style = AppType.caption, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = { vm.clearPay() }) { Text(if (pay == null) "稍后支付" else "完成") } },
        )
    }
}

/** 套餐详情：价格选项、优惠码试算与下单。 */
@Composable
private fun PlanDetailDialog(
    plan: PlanItem,
    vm: PlansViewModel,
    selectedIndex: MutableState<Int>,
    coupon: MutableState<String>,
    detailPlan: MutableState<PlanItem?>,
) {
    // Options come from the plan's prices list, keeping only map entries; their list index is what
    // selection and quoting use.
    val options = priceOptions(plan)
    // The base price prefers the server quote's price, then the selected option's price, then 0.0
    // if the index has no option; e.g. no quote, options priced 30 and 80, index 1 gives 80.0.
    val origin = vm.calc?.price ?: options.getOrNull(selectedIndex.value)?.let(::optionPrice) ?: 0.0
    AlertDialog(
        onDismissRequest = DismissDetailAction(vm, detailPlan),
        title = { Text(plan.name ?: "套餐") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.space2)) {
                // The row click and the radio button share SelectPlanIndexAction, so either one
                // selects option i.
                options.forEachIndexed { i, opt ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = SelectPlanIndexAction(i, vm, selectedIndex)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selectedIndex.value == i, onClick = SelectPlanIndexAction(i, vm, selectedIndex))
                        // Options without a name are labelled by 1-based position; index 0 becomes
                        // "选项 1".
                        Text(opt["name"]?.toString() ?: "选项 ${i + 1}", Modifier.weight(1f))
                        Text("¥${money(optionPrice(opt))}", style = AppType.bodyStrong)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(coupon.value, CouponChangeHandler(coupon), Modifier.weight(1f), label = { Text("优惠码") }, singleLine = true)
                    // The apply button is disabled while a quote request is running, and its label
                    // comes from the view model.
                    TextButton(onClick = CalcPriceAction(vm, plan, selectedIndex, coupon), enabled = !vm.calcLoading) {
                        ApplyCouponLabel(vm)(this)
                    }
                }
                vm.calc?.let {
                    Text("原价 ¥${money(it.price)}　优惠 -¥${money(it.discount)}", style = AppType.caption)
                    Text("应付 ¥${money(it.total)}", style = AppType.bodyStrong)
                }
                vm.calcError?.let { Text(it, style = AppType.caption, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = CreateOrderAction(vm, plan, selectedIndex, coupon, detailPlan)) {
                // The label gets the base price and the quoted total, which falls back to the base
                // price, so both arguments match until a quote arrives.
                PayButtonLabel(origin, vm.calc?.total ?: origin)(this)
            }
        },
        dismissButton = { TextButton(onClick = DismissDetailAction(vm, detailPlan)) { Text("取消") } },
    )
}

/** 支付信息：逐行列出服务端返回的字段；有 url 时可在浏览器打开或复制链接。 */
@Composable
private fun PayInfo(context: Context, pay: Map<String, Any?>) {
    // Starts empty and is remembered, so a browser-launch error message set by the open action
    // persists across recompositions.
    val browserError = remember { mutableStateOf("") }
    // A missing url key or null value becomes an empty string, which hides the open and copy-link
    // buttons.
    val url = pay["url"]?.toString().orEmpty()
    // Each map entry becomes a "key: value" line in the map's iteration order; {url=x, amount=9}
    // gives "url: x" then "amount: 9".
    val info = pay.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    SelectionContainer { Text(info, style = AppType.caption) }
    if (url.isNotBlank()) {
        Row {
            TextButton(onClick = PayDialogBrowserAction(this, context, url, browserError)) { Text("浏览器打开") }
            TextButton(onClick = PayDialogCopyLinkAction(context, url)) { Text("复制链接") }
        }
    }
    TextButton(onClick = PayDialogCopyPaymentInfoAction(context, info)) { Text("复制支付信息") }
    if (browserError.value.isNotEmpty()) Text(browserError.value, style = AppType.caption, color = MaterialTheme.colorScheme.error)
}

/** 套餐卡片：名称、角标、简介、权益与最低价。 */
@Composable
internal fun PlanCard(plan: PlanItem, onClick: () -> Unit) {
    AppCard(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name ?: "套餐", Modifier.weight(1f), style = AppType.title)
            plan.badge?.takeIf { it.isNotBlank() }?.let { Tag(it, MaterialTheme.colorScheme.primary) }
        }
        plan.intro?.takeIf { it.isNotBlank() }?.let { Text(it, style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        (plan.features as? List<*>)?.forEach { Text("· $it", style = AppType.caption) }
        // The card shows the lowest option price as a "from" price; with no options minOfOrNull
        // returns null and the line is omitted.
        priceOptions(plan).minOfOrNull(::optionPrice)?.let {
            Text("¥${money(it)} 起", style = AppType.bodyStrong, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** 价格选项：prices 为对象数组（name、price），下标即下单与试算的 index。 */
internal fun priceOptions(plan: PlanItem): List<Map<*, *>> =
    (plan.prices as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()

/**
 * A missing or non-numeric price reads as 0.0, which then also counts toward the card's lowest
 * price.
 */
internal fun optionPrice(opt: Map<*, *>): Double = (opt["price"] as? Number)?.toDouble() ?: 0.0

/** 海外套餐（名称或类型含“海外”/overseas）不在 App 内出售。 */
internal fun isOverseasPlan(plan: PlanItem): Boolean =
    listOf(plan.name, plan.type).any { it != null && (it.contains("海外") || it.contains("overseas", true)) }

/**
 * Locale.US keeps a dot as decimal separator on every device; for example 12.5 becomes "12.50" and
 * 3.0 becomes "3.00".
 */
internal fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

/**
 * Known channel codes get display names; any other code is shown unchanged.
 */
internal fun channelLabel(ch: String): String = when (ch) {
    "alipay" -> "支付宝"
    "wxpay" -> "微信支付"
    "qqpay" -> "QQ 钱包"
    else -> ch
}

/** 用系统浏览器打开链接；没有可处理的应用时抛出异常。 */
internal fun openBrowser(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK is required when the given context is not an Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
