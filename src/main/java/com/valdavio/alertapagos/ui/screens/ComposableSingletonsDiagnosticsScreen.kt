/*
 * Holds fixed text and spacer lambdas as top-level values, so each is allocated once and the same
 * instance is passed to its slot on every recomposition.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val checkInButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Marta, ¿todo bien?")
}

internal val notificationText: @Composable () -> Unit = {
    Text("Texto de la notificación")
}

/**
 * Takes its style from the theme's titleMedium, so this heading follows any typography change made
 * in the app theme.
 */
internal val technicalLogTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Registro técnico", style = MaterialTheme.typography.titleMedium)
}

internal val diagnosticsSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}
