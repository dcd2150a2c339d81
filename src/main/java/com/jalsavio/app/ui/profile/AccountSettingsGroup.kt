/*
 * Two divider-separated settings rows that open the settings and updates sub-pages through
 * onOpenSub. Each handler is remembered and keyed on that callback.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalsavio.app.ui.RowDivider
import com.jalsavio.app.ui.SettingsRow
import com.jalsavio.app.ui.more.SubPage

internal class AccountSettingsGroup(
    private val onOpenSub: (SubPage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsRow(
            icon = Icons.Default.Settings,
            label = "账号设置",
            onClick = remember(onOpenSub) { OpenSettings(onOpenSub) },
        )
        RowDivider()
        SettingsRow(
            icon = Icons.Default.SystemUpdate,
            label = "版本更新",
            value = "v1.9.1",
            onClick = remember(onOpenSub) { OpenUpdates(onOpenSub) },
        )
    }
}
