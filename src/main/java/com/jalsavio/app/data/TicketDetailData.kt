/*
 * Pairs one TicketItem, which may be null, with its TicketReplyItem list, which is empty by
 * default.
 */
package com.jalsavio.app.data

data class TicketDetailData(
    val ticket: TicketItem? = null,
    val replies: List<TicketReplyItem> = emptyList()
)
