/*
 * Keeps fixed composable slot lambdas as top-level values, created once and reused as the same
 * instance on each recomposition; those with a RowScope receiver fit row-content slots such as a
 * Material3 Button's content.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete, "Quitar"
    )
}

internal val addButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Agregar")
}

internal val searchAppLabel: @Composable () -> Unit = {
    Text("Buscar app instalada")
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null)
}

internal val packageHint: @Composable () -> Unit = {
    Text("O escribe el paquete")
}

internal val addDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Agregar")
}

internal val authorizeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Autorizar")
}
