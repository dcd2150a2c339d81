/*
 * Supplies a fixed text label as composable content for any slot that expects a row-scoped lambda.
 */
package com.jalsavio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReloadLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("重新加载")
}
