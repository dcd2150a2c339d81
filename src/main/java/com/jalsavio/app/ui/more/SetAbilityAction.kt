/*
 * Sets one ability key to a given checked state in the shared selection list.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SetAbilityAction(
    private val abilities: SnapshotStateList<String>,
    private val key: String,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        if (checked) {
            // The contains check keeps a key from being added twice.
            if (!abilities.contains(key)) abilities.add(key)
        } else {
            // Unchecking an absent key leaves the list unchanged.
            abilities.remove(key)
        }
    }
}
