/*
 * Top-level composable lambdas, built once and reused unchanged across recompositions.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val probarIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.PlayArrow, "Probar"
    )
}

/**
 * The LazyItemScope receiver lets this be passed directly as item content in a lazy list, where it
 * adds a 16 dp vertical gap.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}
