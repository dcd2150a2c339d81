/*
 * Shows the user's API tokens and lets them create new ones. A pull-to-refresh area chooses among
 * loading, error, empty and list states from the view model's loading, error and items. A bottom
 * button opens a creation dialog that collects a name and a set of ability keys, then hands them
 * to CreateTokenAction. While the model holds a createdToken, a second dialog shows it as
 * selectable text with a clipboard copy action until clearCreated is called.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.ui.EmptyBox
import com.jalsavio.app.ui.ErrorBox
import com.jalsavio.app.ui.LoadingBox
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.Dimens

@Composable
fun TokensScreen() {
    val context = LocalContext.current
    val model = viewModel<TokensViewModel>()
    // Controls whether the creation dialog is shown; it is cleared by dismissing the dialog or its
    // cancel button, and it is also passed to CreateTokenAction.
    val showCreate = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // The refresh indicator spins only when items are already on screen. On the first load the
        // list is empty, so refreshing is false and LoadingBox shows instead.
        RefreshableBox(refreshing = model.loading && model.items.isNotEmpty(), onRefresh = { model.refresh() }, modifier = Modifier.fillMaxSize()) {
            when {
                model.loading && model.items.isEmpty() -> LoadingBox()
                // An error takes over the screen only when there is nothing to show. If a refresh
                // fails while items exist, the list stays and no error appears here.
                model.error != null && model.items.isEmpty() -> ErrorBox(model.error!!, { model.refresh() })
                model.items.isEmpty() -> EmptyBox("还没有创建 API Token")
                else -> LazyColumn(Modifier.fillMaxSize().padding(Dimens.pagePadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    TokensListContent(model, context)(this)
                }
            }
        }
        Button({ showCreate.value = true }, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(Dimens.pagePadding).height(48.dp), shape = AppShapes.cardSmall) { Text("创建 Token") }
    }
    if (showCreate.value) {
        // These states are remembered inside the if block, so they are dropped when the dialog
        // closes. Reopening starts with an empty name and all eight abilities checked.
        val name = remember { mutableStateOf("") }
        val abilities = remember { mutableStateListOf("user:profile", "image:tokens", "image:upload", "image:list", "image:delete", "album:list", "album:delete", "strategy:list") }
        // Pairs each ability key with its display label; the keys match those preselected in
        // abilities.
        val labels = listOf("user:profile" to "读取账号资料", "image:tokens" to "获取上传 Token", "image:upload" to "上传图片", "image:list" to "查看图片列表", "image:delete" to "删除图片", "album:list" to "查看相册", "album:delete" to "删除相册", "strategy:list" to "查看存储线路")
        // Confirm is enabled only when the name has a non-space character and at least one ability
        // is checked. A name of "  " or an unchecked list keeps it disabled.
        AlertDialog(onDismissRequest = DismissCreateAction(showCreate), confirmButton = { TextButton(CreateTokenAction(abilities, model, name, context, showCreate), enabled = !name.value.isBlank() && abilities.isNotEmpty()) { Text("创建") } }, dismissButton = { TextButton(DismissCreateAction(showCreate)) { Text("取消") } }, title = { Text("创建 API Token") }, text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                OutlinedTextField(name.value, UpdateNameAction(name), Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
                Spacer(Modifier.height(10.dp)); Text("权限（至少一项）", style = MaterialTheme.typography.labelLarge)
                // Both the row and its checkbox toggle the same key. The row checks contains
                // before adding, and the checkbox checks contains before adding too, so a key is
                // never added twice.
                labels.forEach { (key, label) -> Row(Modifier.fillMaxWidth().clickable(onClick = ToggleAbilityAction(abilities, key)).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) { Checkbox(abilities.contains(key), SetAbilityAction(abilities, key)); Text(label, style = MaterialTheme.typography.bodyMedium) } }
            }
        })
    }
    // The copy button leaves the dialog open; CopyTokenAction puts the token on the clipboard and
    // confirms with a toast.
    model.createdToken?.let { token -> AlertDialog(onDismissRequest = ClearCreatedAction(model), confirmButton = { TextButton(CopyTokenAction(context, token)) { Text("复制") } }, dismissButton = { TextButton(ClearCreatedAction(model)) { Text("关闭") } }, title = { Text("Token 已创建") }, text = { Column { Text("请立即复制保存，此 Token 只显示一次。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(10.dp)); SelectionContainer { TokenText(token)() } } })
    }
}
