/*
 * A single settings row, with no dividers, that opens the tokens sub-page through onOpenSub.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalsavio.app.ui.SettingsRow
import com.jalsavio.app.ui.more.SubPage

internal class ApiTokenRow(
    private val onOpenSub: (SubPage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsRow(
            icon = Icons.Default.Key,
            label = "API Token",
            onClick = remember(onOpenSub) { OpenTokens(onOpenSub) },
        )
    }
}
