/*
 * Writes each edited name into the shared name state that CreateTokenAction later reads.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class UpdateNameAction(
    private val nameState: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(name: String) {
        nameState.value = name
    }
}
