/*
 * Shows the user's violation records from ViolationViewModel as a paged, pull-to-refresh list:
 * each card has the image, the reason, the status and the time, with appeal and delete buttons
 * whose results show as a short toast.
 */
package com.jalsavio.app.ui.violation

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.LoadMoreFooter
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.StateContent
import com.jalsavio.app.ui.Tag
import com.jalsavio.app.ui.formatTime
import com.jalsavio.app.ui.theme.AppColors
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * The records, paging and busy flags all live in ViolationViewModel; this composable only draws
 * them and forwards refresh, load-more, appeal and delete.
 */
@Composable
fun ViolationsScreen() {
    val context = LocalContext.current
    val vm: ViolationViewModel = viewModel()
    // This callback is handed to appeal and delete, so their outcome messages reach the user
    // through this screen's context.
    val toast: (String) -> Unit = { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    // The pull indicator shows only when a list that already has rows is reloading; the first
    // load, with no items, is left to StateContent.
    RefreshableBox(vm.loading && vm.items.isNotEmpty(), { vm.refresh() }, Modifier.fillMaxSize()) {
        // StateContent receives the loading flag, the error, the items, the empty text and refresh
        // as its retry; the list is built in its content lambda from the items it passes back.
        StateContent(vm.loading, vm.error, vm.items, "没有违规记录", { vm.refresh() }) { items ->
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(Dimens.space2)) {
                // Cards are keyed by record id, so removing one card does not move its state onto
                // a neighbour.
                items(items, key = { it.id }) { v ->
                    AppCard {
                        Row {
                            AsyncImage(v.imageUrl, "违规图片", Modifier.size(64.dp).clip(AppShapes.cardSmall), contentScale = ContentScale.Crop)
                            Spacer(Modifier.width(Dimens.space3))
                            Column(Modifier.weight(1f)) {
                                // A null reason or status shows as empty text.
                                Text(v.reason.orEmpty(), style = AppType.bodyStrong)
                                Spacer(Modifier.height(Dimens.space1))
                                // Only the exact status 已处理 gets the success colour; any other
                                // text, including an empty status, gets the warning colour.
                                Tag(v.status.orEmpty(), if (v.status == "已处理") AppColors.success else AppColors.warning)
                                Text(v.createdAt.formatTime(), style = AppType.micro, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        Row {
                            Spacer(Modifier.weight(1f))
                            // Both buttons on every card are disabled while vm.acting is true, so
                            // these buttons can start only one appeal or delete at a time.
                            TextButton(onClick = { vm.appeal(v.id, toast) }, enabled = !vm.acting) { Text("申诉") }
                            TextButton(onClick = { vm.delete(v.id, toast) }, enabled = !vm.acting) { Text("删除图片") }
                        }
                    }
                }
                // 加载更多 is offered while page is below lastPage, so it shows on page 1 of 2 but not
                // on page 2 of 2.
                item { LoadMoreFooter(vm.page < vm.lastPage, vm.loadingMore, { vm.loadMore() }) }
            }
        }
    }
}
