/*
 * Composable refresh button: an icon button whose click builds a RefreshAction over the same view
 * model.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class RefreshIconContent(
    private val vm: ProfileViewModel,
) {
    @Composable
    operator fun invoke() {
        // Disabled while loading so repeated taps cannot start overlapping refreshes.
        IconButton(onClick = RefreshAction(vm), enabled = !vm.loading) {
            Icon(Icons.Default.Refresh, contentDescription = "刷新")
        }
    }
}
