/*
 * Describes one plan, with features and prices left untyped.
 */
package com.jalsavio.app.data

data class PlanItem(
    val id: Int = 0,
    val type: String? = null,
    val name: String? = null,
    val intro: String? = null,
    val features: Any? = null,
    val prices: Any? = null,
    val badge: String? = null,
) {
    /**
     * True only for the exact, case-sensitive type "membership"; a null type gives false.
     */
    val isMembership: Boolean get() = type == "membership"
}
