package com.valtelin.selnezo.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's Material 3 theme: the library's default colours, type and shapes.
 */
@Composable
fun SelnezoTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
