/*
 * Keeps two composable lambdas as fields of one object, so every caller reuses the same instances:
 * a back-arrow icon and an empty action row.
 */
package com.valdavio.alertapagos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Instancias lambda compartidas por los componentes. */
internal object ComposableSingletons {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
        )
    }

    /**
     * Empty body, so passing it draws no actions.
     */
    internal val noActions: @Composable RowScope.() -> Unit = {
    }
}
