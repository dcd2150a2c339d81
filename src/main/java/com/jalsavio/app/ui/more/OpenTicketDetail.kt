/*
 * Click handler for a ticket card that calls openDetail on vm with the issue number, and does
 * nothing when the ticket has none.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.TicketItem

// 点击工单卡片：有工单号时打开详情
internal class OpenTicketDetail(
    private val ticket: TicketItem,
    private val vm: TicketsViewModel
) : () -> Unit {
    override fun invoke() {
        ticket.issueNo?.let(vm::openDetail)
    }
}
