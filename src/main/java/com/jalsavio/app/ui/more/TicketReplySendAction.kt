/*
 * Sends the current reply text through onReply, then empties the shared state so the input starts
 * blank again.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class TicketReplySendAction(val onReply: Function1<String, Unit>, val replyState: MutableState<String>) : Function0<Unit> {
    override operator fun invoke(): Unit {
        onReply(replyState.value)
        replyState.value = ""
        return
    }
}
