/*
 * Body of one token card: its name, the abilities it grants, when it was created and last used,
 * and a delete button that asks the view model to delete it, reporting through a toast.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalsavio.app.data.TokenItem
import com.jalsavio.app.ui.formatTime
import com.jalsavio.app.ui.theme.AppType

internal class TokenCardContent(
    private val token: TokenItem,
    private val vm: TokensViewModel,
    private val context: Context,
) {

    @Composable
    operator fun invoke() {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(token.name ?: "Token #${token.id}", style = AppType.cardTitle)
                Text(token.abilities.joinToString("、"), style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("创建于 ${token.createdAt.formatTime()} · 最近使用 ${token.lastUsedAt.formatTime()}", style = AppType.label, color = MaterialTheme.colorScheme.outline)
            }
            IconButton(onClick = { vm.delete(token.id, ShowToastAction(context)) }) {
                Icon(Icons.Default.Delete, contentDescription = "删除")
            }
        }
    }
}

/** Supplies each token's id as its stable LazyColumn item key. */
internal data object TokenIdKey : (TokenItem) -> Any {
    override fun invoke(item: TokenItem): Any = item.id
}

/** 列表末尾留白，给底部「创建 Token」按钮留空间。 */
@Composable
internal fun TokensListFooter() {
    Spacer(Modifier.height(64.dp))
}
