/*
 * Mirror of the private label: it reads the same kind of shared state and shows a checkmark prefix
 * only while the state is true.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun RowScope.AlbumsScreenPublicLabel(isPublicState: MutableState<Boolean>) {
    val isPublic by isPublicState
    Text(if (isPublic) "✓ 公开" else "公开")
}
