/*
 * Models one order record decoded by Gson from snake_case JSON, and derives display values from
 * its loosely typed fields: paid and canceled flags from non-blank timestamps, a plan name from
 * the snapshot map, and an amount string.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class OrderItem(
    val id: Int = 0,
    @SerializedName("trade_no") val tradeNo: String? = null,
    val type: Int = 0,
    @SerializedName("apply_mode") val applyMode: String? = null,
    val amount: Any? = null,
    val snapshot: Any? = null,
    @SerializedName("pay_method") val payMethod: String? = null,
    @SerializedName("paid_at") val paidAt: String? = null,
    @SerializedName("canceled_at") val canceledAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
) {
    val isPaid get() = !paidAt.isNullOrBlank()
    val isCanceled get() = !canceledAt.isNullOrBlank()

    val planName: String
        get() {
            // Falls back to "套餐" when snapshot is null, is not a map, or has no "name" entry.
            val map = snapshot as? Map<*, *> ?: return "套餐"
            return map["name"]?.toString() ?: "套餐"
        }

    val amountText: String
        get() = when (val a = amount) {
            null -> "0.00"
            is Number -> String.format(Locale.US, "%.2f", a.toDouble())
            else -> a.toString()
        }
}
