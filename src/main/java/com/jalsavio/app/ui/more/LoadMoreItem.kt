/*
 * Full-width text button placed as the last LazyColumn item; clicking it calls loadMore on vm, and
 * its label comes from a shared composable lambda. The LazyItemScope receiver is unused.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// 列表末尾的加载更多按钮
private class LoadMoreItem(
    private val vm: TicketsViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(receiver: LazyItemScope) {
        TextButton(
            onClick = vm::loadMore,
            modifier = Modifier.fillMaxWidth(),
            content = `ComposableSingletons$TicketsScreenKt`.`lambda-3`
        )
    }
}
