/*
 * Shows a channel's display label, taken from channelLabel, as body-styled text inside a row.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalsavio.app.ui.theme.AppType

@Composable
internal fun RowScope.PayDialogChannelLabel(
    ch: String,
) {
    Text(channelLabel(ch), style = AppType.body)
}
