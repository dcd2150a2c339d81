/*
 * Holds the plan list and channel names together; both default to empty.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.PlanItem

internal data class PlansSnapshot(
    val plans: List<PlanItem> = emptyList(),
    val channels: List<String> = emptyList(),
)
