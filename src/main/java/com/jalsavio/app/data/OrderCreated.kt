/*
 * Answer of POST my/orders/{plan}: the new (unpaid) order, whose id the payment request takes.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class OrderCreated(
    val id: Int = 0,
    @SerializedName("trade_no") val tradeNo: String? = null,
    val amount: Any? = null,
)
