/*
 * Draws the delete button's content as a small icon, a gap, and text that switches to an
 * in-progress message while acting is true.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalsavio.app.ui.theme.Dimens

@Composable
internal fun RowScope.BatchActionBarDeleteLabel(acting: Boolean, selectedCount: Int) {
    // The null content description leaves the icon undescribed, because the text beside it carries
    // the meaning.
    Icon(Icons.Default.Delete, null, modifier = Modifier.size(Dimens.iconXs))
    Spacer(Modifier.width(6.dp))
    // When idle with 3 selected, the count 3 appears in parentheses.
    Text(if (acting) "删除中…" else "删除($selectedCount)")
}
