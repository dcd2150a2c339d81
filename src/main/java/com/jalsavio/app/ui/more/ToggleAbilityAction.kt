/*
 * Flips one ability key in the shared selection list, removing it if present and otherwise adding
 * it.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleAbilityAction(
    private val abilities: SnapshotStateList<String>,
    private val key: String,
) : () -> Unit {

    override fun invoke() {
        // Two calls restore the original list.
        if (abilities.contains(key)) abilities.remove(key) else abilities.add(key)
    }
}
