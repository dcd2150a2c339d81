/*
 * Wraps SkeletonList in a parameterless composable value that adds no state.
 */
package com.jalsavio.app.ui

import androidx.compose.runtime.Composable

internal val SkeletonListContent: @Composable (() -> Unit) = @Composable {
    SkeletonList()
}
