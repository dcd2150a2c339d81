/*
 * Shows the user's shares from SharesViewModel in one of four states: loading, error with retry,
 * an empty message, or a paged list of cards (SharesListContent). Each card prints the share's URL
 * and has copy and delete
 * buttons. Their click handlers are small action objects built for each item from the current
 * context, the share and the model. Pull-to-refresh and retry both call model.refresh().
 */
package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.data.ShareItem
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.theme.Dimens

@Composable
fun SharesScreen() {
    val context = LocalContext.current
    val model: SharesViewModel = viewModel()
    // The pull indicator is only shown once there is content; the first load uses LoadingBox instead.
    RefreshableBox(model.loading && model.items.isNotEmpty(), { model.refresh() }, Modifier.fillMaxSize()) {
        // Branch order matters: the error and empty branches only replace the screen when there
        // are no items, so a failed refresh keeps the existing list. For example, empty items,
        // loading false and an error set gives ErrorBox.
        when {
            model.loading && model.items.isEmpty() -> LoadingBox()
            model.error != null && model.items.isEmpty() -> ErrorBox(model.error!!, { model.refresh() })
            model.items.isEmpty() -> EmptyBox("还没有创建分享")
            else -> LazyColumn(Modifier.fillMaxSize().padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by share id keeps each card's identity when a delete or refresh
                // changes the list; a load-more row follows while pages remain.
                SharesListContent(model, context)(this)
            }
        }
    }
}

@Composable
internal fun ShareItemContent(shares: List<ShareItem>, context: Context, model: SharesViewModel, index: Int) {
    val share = shares[index]
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Dimens.space3)) {
            // A null URL shows as blank text.
            Text(share.url.orEmpty())
            Row {
                IconButton(onClick = CopyLinkAction(context, share)) {
                    Icon(Icons.Default.Share, contentDescription = "复制链接")
                }
                IconButton(onClick = DeleteShareAction(model, share, context)) {
                    Icon(Icons.Default.Delete, contentDescription = "删除")
                }
            }
        }
    }
}

// 列表末尾留白
@Composable
internal fun SpacerContent() {
    Spacer(Modifier.height(Dimens.space2))
}
