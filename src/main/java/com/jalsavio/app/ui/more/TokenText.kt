/*
 * Composable wrapper that shows a token string as Text in the theme's bodySmall style.
 */
package com.jalsavio.app.ui.more

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TokenText(
    private val token: String,
) {

    @Composable
    operator fun invoke() {
        Text(token, style = MaterialTheme.typography.bodySmall)
    }
}
