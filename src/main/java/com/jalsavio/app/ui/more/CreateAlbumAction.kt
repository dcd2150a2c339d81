/*
 * Submits the create-album form, read from shared dialog state, to the view model and then closes
 * the dialog.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CreateAlbumAction(
    private val vm: AlbumsViewModel,
    private val name: MutableState<String>,
    private val intro: MutableState<String>,
    private val isPublic: MutableState<Boolean>,
    private val context: Context,
    private val showCreate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // A blank name returns early and leaves the dialog open.
        if (name.value.isBlank()) return
        // The public flag is sent as 1 or 0.
        vm.create(name.value, intro.value, if (isPublic.value) 1 else 0) { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        showCreate.value = false
    }
}
