/*
 * Pairs one TicketItem, which may be null, with its TicketReplyItem list, which is empty by
 * default.
 */
package com.jalsavio.app.data

data class TicketDetailData(
    val ticket: TicketItem? = null,
    val replies: List<TicketReplyItem> = emptyList(),
    /** The ticket's own entries; the question is the first whose type is not "3". */
    val entries: List<TicketReplyItem> = emptyList(),
)
