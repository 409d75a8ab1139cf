/*
 * Applies one fixed light Material color scheme to the given composable content.
 */
package com.solravio.store.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep lightColorScheme defaults; with no dark scheme, system dark mode has no
 * effect.
 */
private val Scheme = lightColorScheme(
    primary = Color(0xFF1A56DB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6FB),
    onPrimaryContainer = Color(0xFF0B2A6B),
    secondary = Color(0xFF475569),
    background = Color(0xFFF8FAFC),
    surface = Color.White
)

@Composable
fun JDStoreTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
