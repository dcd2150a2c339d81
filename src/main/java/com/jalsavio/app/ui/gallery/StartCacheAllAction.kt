/*
 * Starts caching every image after the user confirms. It closes the confirm dialog first. It then
 * either requests storage-write permission or calls cacheAll on the view model directly.
 */
package com.jalsavio.app.ui.gallery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import com.jalsavio.app.data.OfflineStore

internal class StartCacheAllAction(
    private val context: Context,
    private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val vm: GalleryViewModel,
    private val showCacheConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCacheConfirm.value = false
        // Permission is requested only when OfflineStore reports that a runtime grant is needed
        // and the grant is not yet held. This branch never calls cacheAll itself.
        if (OfflineStore.needsRuntimePermission() &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            vm.cacheAll()
        }
    }
}
