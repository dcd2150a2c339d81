/*
 * Submits the create-token form: it asks the view model to create a token from the entered name
 * and selected abilities, shows the callback's message as a short toast, and closes the dialog.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CreateTokenAction(
    private val abilities: SnapshotStateList<String>,
    private val vm: TokensViewModel,
    private val nameState: MutableState<String>,
    private val context: Context,
    private val showCreateState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // A blank name or empty ability selection does nothing and leaves the dialog open.
        if (!nameState.value.isBlank() && abilities.isNotEmpty()) {
            // toList hands over a copy, so later toggles don't change what was sent.
            vm.create(nameState.value, abilities.toList()) { msg ->
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
            showCreateState.value = false
        }
    }
}
