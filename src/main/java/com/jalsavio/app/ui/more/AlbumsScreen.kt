/*
 * Shows the user's albums from AlbumsViewModel: a pull-to-refresh list with loading, error and
 * empty states, a create dialog (name, intro, public or private) and a manage mode whose bottom
 * bar selects all and deletes the selection. Rows, dialog fields and bar labels are this package's
 * album action and label pieces.
 */
package com.jalsavio.app.ui.more

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalsavio.app.data.AlbumItem
import com.jalsavio.app.ui.AppCard
import com.jalsavio.app.ui.RefreshableBox
import com.jalsavio.app.ui.StateContent
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * Builds the album page from AlbumsViewModel state: a top row of manage and create buttons, the
 * refreshable list in the remaining height, the batch bar while manage mode is on, and, after the
 * Column, the create dialog while showCreate is true.
 */
@Composable
fun AlbumsScreen() {
    val context = LocalContext.current
    val vm: AlbumsViewModel = viewModel()
    // Dialog visibility lives here rather than in the view model, so it is reset to false whenever
    // this composable leaves composition.
    val showCreate = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Dimens.space2), horizontalArrangement = Arrangement.End) {
            // The label follows vm.manageMode ("done" while managing, "manage" otherwise), so this
            // one button both enters and leaves manage mode through toggleManage.
            TextButton(onClick = { vm.toggleManage() }) { Text(if (vm.manageMode) "完成" else "管理") }
            TextButton(onClick = { showCreate.value = true }) { Text("新建相册") }
        }
        // The pull indicator shows only when a reload runs over existing items; with an empty
        // list, vm.loading goes to StateContent instead, so the two never signal the same load.
        RefreshableBox(vm.loading && vm.items.isNotEmpty(), RefreshAlbumsAction(vm), Modifier.weight(1f)) {
            // StateContent receives loading, error, items, the empty text "no albums yet" and the
            // same refresh action as a retry, with the LazyColumn as its content.
            StateContent(vm.loading, vm.error, vm.items, "还没有相册", RefreshAlbumsAction(vm)) {
                LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = Dimens.pagePadding),
                    verticalArrangement = Arrangement.spacedBy(Dimens.space2),
                    content = AlbumsLazyContent(vm, context),
                )
            }
        }
        // The bar exists only in manage mode; it gets the selection size and the total item count,
        // and the delete callback shows batchDelete's message as a short toast.
        if (vm.manageMode) {
            BatchActionBar(vm.selectedIds.size, vm.items.size, vm.acting, { vm.toggleSelectAll() }) {
                vm.batchDelete { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
            }
        }
    }
    if (showCreate.value) {
        // Remembered inside the if block, so reopening the dialog starts from empty fields.
        val name = remember { mutableStateOf("") }
        val intro = remember { mutableStateOf("") }
        // New albums default to public; both buttons in the row below write this single flag, and
        // their labels read it back.
        val isPublic = remember { mutableStateOf(true) }
        // Tapping outside and the cancel button share HideCreateDialogAction; the create button is
        // disabled while vm.acting is true, and CreateAlbumAction also receives the context and
        // showCreate.
        AlertDialog(
            onDismissRequest = HideCreateDialogAction(showCreate),
            title = { Text("创建相册") },
            text = {
                Column {
                    // The name field is single-line; the intro field below has no such limit and
                    // can wrap over several lines.
                    OutlinedTextField(name.value, AlbumNameChangeHandler(name), Modifier.fillMaxWidth(), label = { Text("相册名称") }, singleLine = true)
                    OutlinedTextField(intro.value, AlbumIntroChangeHandler(intro), Modifier.fillMaxWidth(), label = { Text("相册简介") })
                    Row {
                        TextButton(onClick = AlbumsScreenPublicClick(isPublic)) { AlbumsScreenPublicLabel(isPublic) }
                        TextButton(onClick = AlbumsScreenPrivateClick(isPublic)) { AlbumsScreenPrivateLabel(isPublic) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = CreateAlbumAction(vm, name, intro, isPublic, context, showCreate), enabled = !vm.acting) { Text("创建") } },
            dismissButton = { TextButton(onClick = HideCreateDialogAction(showCreate)) { Text("取消") } },
        )
    }
}

/** One album: in manage mode the row toggles its selection, otherwise it offers delete. */
@Composable
internal fun AlbumRow(item: AlbumItem, manageMode: Boolean, selected: Boolean, onToggleSelect: () -> Unit, onDelete: () -> Unit) {
    // The card is clickable only in manage mode, so outside it a tap on the card does nothing and
    // only the delete icon reacts.
    AppCard(Modifier.clickable(enabled = manageMode, onClick = onToggleSelect)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox ignores the new checked value and calls onToggleSelect, so card and
            // checkbox share one toggle path.
            if (manageMode) Checkbox(selected, { onToggleSelect() })
            Column(Modifier.weight(1f)) {
                Text(item.name.orEmpty(), style = AppType.bodyStrong)
                // The intro line is left out for null or blank intros; isNullOrBlank's contract
                // lets item.intro be passed as a non-null String here.
                if (!item.intro.isNullOrBlank()) Text(item.intro, style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Permission 1 reads as public and any other value as private; for example
                // imageNum 12 with permission 0 gives "12 张 · 私密".
                Text("${item.imageNum} 张 · ${if (item.permission == 1) "公开" else "私密"}", style = AppType.micro, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Per-row delete is hidden in manage mode, where deletion goes through the batch bar
            // instead.
            if (!manageMode) IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        }
    }
}

/** Manage-mode bottom bar: select all on the left, delete the selection after confirmation on the right. */
@Composable
internal fun BatchActionBar(selectedCount: Int, total: Int, acting: Boolean, onSelectAll: () -> Unit, onDelete: () -> Unit) {
    // The context is read here so it can be handed to BatchActionBarDeleteDialog together with the
    // selected count and onDelete.
    val context = LocalContext.current
    Row(Modifier.fillMaxWidth().padding(horizontal = Dimens.pagePadding, vertical = Dimens.space2), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onSelectAll) { BatchActionBarSelectAllLabel(selectedCount, total) }
        // The weighted spacer takes the free width, pushing the delete button to the right edge.
        Spacer(Modifier.weight(1f))
        // Drawn in the error colour and disabled while an action runs; its label is built from
        // acting and the selected count.
        Button(
            onClick = BatchActionBarDeleteDialog(context, selectedCount, onDelete),
            enabled = !acting,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { BatchActionBarDeleteLabel(acting, selectedCount) }
    }
}

/** The fixed last piece of the album list: the bottom spacer. */
internal object AlbumsListSlots {
    /**
     * A space6 gap after the last row so the final card does not end flush against the list's
     * bottom edge.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(Dimens.space6)) }
}
