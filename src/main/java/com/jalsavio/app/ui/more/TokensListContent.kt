/*
 * Fills a lazy list with one full-width, surface-coloured card per token from the view model, then
 * an optional load-more row and a footer, all appended through the given LazyListScope.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import com.jalsavio.app.ui.theme.AppShapes

internal class TokensListContent(
    private val vm: TokensViewModel,
    private val context: Context,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        val items = vm.items
        scope.items(
            count = items.size,
            key = { index -> TokenIdKey(items[index]) },
        ) { index ->
            val token = items[index]
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                content = { TokenCardContent(token, vm, context)() }
            )
        }

        // The load-more row appears only while the current page is below the last page: page 2 of
        // 3 shows it, page 3 of 3 does not.
        if (vm.page < vm.lastPage) {
            scope.item(content = { LoadMoreItem(vm::loadMore)(this) })
        }

        // The footer is always appended last.
        scope.item(content = { TokensListFooter() })
    }
}
