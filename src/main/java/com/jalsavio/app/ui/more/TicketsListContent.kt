/*
 * Adds the ticket list to a lazy list: a header, one clickable card per ticket in vm.items that
 * opens its detail, a load-more row while more pages remain, then a footer.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier

import com.jalsavio.app.ui.theme.AppShapes

fun LazyListScope.ticketsListContent(vm: TicketsViewModel) {
    item { ticketsHeader() }
    // Keying by id keeps each card's state tied to its ticket when items shift.
    items(vm.items, key = { it.id }) { t ->
        Card(
            onClick = OpenTicketDetail(t, vm),
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.cardSmall,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            TicketCardContent(t)(this)
        }
    }
    if (vm.page < vm.lastPage) {
        item { LoadMoreItem(vm::loadMore)(this) }
    }
    item { ticketsFooter() }
}
