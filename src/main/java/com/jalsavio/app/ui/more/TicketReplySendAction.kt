/*
 * Sends the current reply text through onReply, then empties the shared state so the input starts
 * blank again.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class TicketReplySendAction(val onReply: (String) -> Unit, val replyState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        onReply(replyState.value)
        replyState.value = ""
    }
}
