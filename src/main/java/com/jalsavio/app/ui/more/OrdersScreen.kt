/*
 * 订单记录：分页列出订单（套餐名、金额、已支付 / 待支付 / 已取消、时间、订单号），底部加载更多；
 * 待支付的订单可取消，结果以 Toast 提示并整页刷新。
 */
package com.jalsavio.app.ui.more

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.LoadMoreFooter
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.Tag
import com.jalsavio.app.ui.formatTime
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * Shows OrdersViewModel's paged orders inside a pull-to-refresh box, choosing between loading,
 * error, empty and list views.
 */
@Composable
fun OrdersScreen() {
    val context = LocalContext.current
    val vm: OrdersViewModel = viewModel()
    // The pull indicator appears only for reloads over orders already shown; a first load uses the
    // full-page LoadingBox instead.
    RefreshableBox(vm.loading && vm.items.isNotEmpty(), { vm.refresh() }, Modifier.fillMaxSize()) {
        // Branch order matters: loading and error replace the page only while no items exist, so
        // once orders are loaded a reload or an error leaves the list on screen.
        when {
            vm.loading && vm.items.isEmpty() -> LoadingBox()
            vm.error != null && vm.items.isEmpty() -> ErrorBox(vm.error!!, { vm.refresh() })
            vm.items.isEmpty() -> EmptyBox("还没有订单")
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(Dimens.pagePadding),
                verticalArrangement = Arrangement.spacedBy(Dimens.space3),
            ) {
                // Rows are keyed by order id so each keeps its identity when pages are appended or
                // an order's status changes.
                items(vm.items, key = { it.id }) { o ->
                    AppCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(o.planName, Modifier.weight(1f), style = AppType.bodyStrong)
                            // Paid is checked before canceled, so an order flagged both shows as
                            // paid; neither flag shows as pending.
                            when {
                                o.isPaid -> Tag("已支付", MaterialTheme.colorScheme.primary)
                                o.isCanceled -> Tag("已取消", MaterialTheme.colorScheme.outline)
                                else -> Tag("待支付", MaterialTheme.colorScheme.error)
                            }
                        }
                        Text("¥${o.amountText}", style = AppType.title)
                        Text("${o.createdAt.formatTime()}　${o.tradeNo.orEmpty()}", style = AppType.micro, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Cancel appears only for orders neither paid nor canceled; the view
                        // model's result message is shown as a short toast.
                        if (!o.isPaid && !o.isCanceled) {
                            TextButton(onClick = { vm.cancel(o.id) { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }) {
                                Text("取消订单")
                            }
                        }
                    }
                }
                // The footer gets whether more pages exist (page below lastPage), a fixed false,
                // and loadMore as its action.
                item { LoadMoreFooter(vm.page < vm.lastPage, false, { vm.loadMore() }) }
            }
        }
    }
}
