/*
 * Holds the Compose state for a plan purchase screen and drives it through the app repository.
 * Plans and pay channels are shown from a local snapshot first, then replaced by a network
 * refresh. Prices are recalculated for each option and coupon, then an order is created and
 * payment started for it. Each action launches in viewModelScope, sets its busy flag, clears its
 * error or message and resets the flag in finally, so a failure never leaves a spinner stuck.
 * Order and payment results stay set until clearOrder or clearPay resets them.
 */
package com.jalsavio.app.ui.more

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.jalsavio.app.JalsavioApplication
import com.jalsavio.app.data.ClientCache
import com.jalsavio.app.data.OrderCreated
import com.jalsavio.app.data.PlanCalc
import com.jalsavio.app.data.PlanItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlansViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = (app as JalsavioApplication).repository
    private val cacheCtx = app.applicationContext

    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var plans by mutableStateOf<List<PlanItem>>(emptyList())
        private set
    var payChannels by mutableStateOf<List<String>>(emptyList())
        private set
    var submitting by mutableStateOf(false)
        private set
    var order by mutableStateOf<OrderCreated?>(null)
        private set
    var payResult by mutableStateOf<Map<String, Any?>?>(null)
        private set
    /**
     * The setter stays public so the screen can dismiss a shown message.
     */
    var message by mutableStateOf<String?>(null)
    var isSvip by mutableStateOf(false)
        private set
    var profileLoaded by mutableStateOf(false)
        private set

    /** 优惠后价格（跟随当前选项，含优惠码）。 */
    var calc by mutableStateOf<PlanCalc?>(null)
        private set
    var calcLoading by mutableStateOf(false)
        private set
    var calcError by mutableStateOf<String?>(null)
        private set

    init {
        // A failed profile call still sets profileLoaded so the screen stops waiting, and isSvip
        // then stays false.
        viewModelScope.launch {
            // group 3 counts as SVIP as well
            runCatching { repo.profile() }.onSuccess {
                isSvip = it.isSvip || it.groupId == 3
                profileLoaded = true
            }.onFailure { profileLoaded = true }
        }
        // Both calls launch on the main dispatcher, and either may finish first, since the cache
        // read runs on IO.
        loadCached()
        refresh()
    }

    private fun loadCached() {
        viewModelScope.launch {
            val snap = withContext(Dispatchers.IO) {
                ClientCache.get<PlansSnapshot>(cacheCtx, "plans_snapshot", PlansSnapshot::class.java)
            } ?: return@launch
            // Snapshot values only fill lists that are still empty, so a refresh that finished
            // first is never overwritten by older cached data.
            if (plans.isEmpty() && snap.plans.isNotEmpty()) plans = snap.plans
            if (payChannels.isEmpty() && snap.channels.isNotEmpty()) payChannels = snap.channels
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // 仅无缓存首刷显示全屏 loading；有缓存时静默更新
            if (plans.isEmpty()) loading = true
            error = null
            try {
                val cfg = repo.appConfig()
                plans = cfg.plans
                // If payChannels is empty, the list from cfg.payment is used instead.
                payChannels = cfg.payChannels.ifEmpty { cfg.payment }
                // Only non-empty plan lists are written, so an empty config never replaces a good
                // snapshot.
                if (plans.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        ClientCache.put(
                            cacheCtx,
                            "plans_snapshot",
                            PlansSnapshot(plans, payChannels),
                        )
                    }
                }
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally {
                loading = false
            }
        }
    }

    fun calcPrice(planId: Int, index: Int, coupon: String?) {
        viewModelScope.launch {
            calcLoading = true
            calcError = null
            try {
                // A blank coupon is sent as null, for example "  " trims to "" and becomes null.
                calc = repo.calcPlan(planId, index, coupon?.trim()?.ifEmpty { null })
            } catch (e: Exception) {
                // The old price is dropped on failure so a discount that no longer applies is not
                // shown.
                calc = null
                calcError = e.message ?: "优惠码不可用"
            } finally {
                calcLoading = false
            }
        }
    }

    fun clearCalc() {
        calc = null
        calcError = null
    }

    fun createOrder(planId: Int, priceIndex: Int, coupon: String? = null) {
        viewModelScope.launch {
            submitting = true
            message = null
            try {
                order = repo.createOrder(planId, priceIndex, coupon = coupon?.trim()?.ifEmpty { null })
            } catch (e: Exception) {
                message = e.message ?: "下单失败"
            } finally {
                submitting = false
            }
        }
    }

    fun payWithChannel(orderId: Int, channel: String) {
        viewModelScope.launch {
            submitting = true
            message = null
            try {
                // The method is always "epay", and only the channel varies.
                payResult = repo.orderPayment(orderId, "epay", channel)
            } catch (e: Exception) {
                message = e.message ?: "发起支付失败"
            } finally {
                submitting = false
            }
        }
    }

    /**
     * Dropping the order as well means the next purchase starts from a new createOrder call.
     */
    fun clearPay() {
        payResult = null
        order = null
    }

    fun clearOrder() {
        order = null
        message = null
    }
}
