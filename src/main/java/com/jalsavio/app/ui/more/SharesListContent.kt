/*
 * Builds lazy-list rows from the view model: one per share, a load-more row while pages remain,
 * then a trailing spacer.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope

internal class SharesListContent(
    private val vm: SharesViewModel,
    private val context: Context,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Read once so the row count and keyed lookups use the same list.
        val shares = vm.items
        lazyColumn.items(
            shares.size,
            key = { index -> ShareItemIdKey(shares[index]) },
        ) { index ->
            ShareItemContent(shares, context, vm, index)
        }
        // Offer loading the next page while more pages remain
        if (vm.page < vm.lastPage) lazyColumn.item { LoadMoreItem(vm::loadMore)(this) }
        lazyColumn.item { SpacerContent() }
    }
}
