/*
 * Writes each new text value into the shared reply state, replacing whatever it held.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class TicketReplyTextUpdater(private val replyState: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        replyState.value = text
    }
}
