/*
 * Holds a plan's price, total and discount, each defaulting to zero.
 */
package com.jalsavio.app.data

data class PlanCalc(
    val price: Double = 0.0,
    val total: Double = 0.0,
    val discount: Double = 0.0,
)
