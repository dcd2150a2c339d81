/*
 * Stores each edit of the coupon field as typed, without trimming.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class CouponChangeHandler(
    private val coupon: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        coupon.value = newValue
    }
}
