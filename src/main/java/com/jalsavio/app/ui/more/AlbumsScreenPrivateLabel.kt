/*
 * Renders a label that reads the shared state and shows a checkmark prefix while the state is
 * false.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun RowScope.AlbumsScreenPrivateLabel(isPublicState: MutableState<Boolean>) {
    // A delegated read inside a composable recomposes this label when the state changes.
    val isPublic by isPublicState
    Text(if (!isPublic) "✓ 私密" else "私密")
}
