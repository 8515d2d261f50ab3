/*
 * Holds the owner screen's labels, dialog titles and dialog bodies as Compose lambdas built once
 * in an object, so each recomposition reuses the same instance. Lambdas with a RowScope receiver
 * fit button content slots; those without one fit plain slots such as titles, bodies and labels.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the owner screen. */
internal object ComposableSingletonsOwnerScreen {
    /**
     * The content description gives screen readers a label, since the icon shows no text.
     */
    val lockIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Lock, contentDescription = "Bloquear")
    }
    val restoreButtonText: @Composable RowScope.() -> Unit = { Text("Restablecer") }

    val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    val restoreDialogTitle: @Composable () -> Unit = {
        Text("¿Restablecer preferencias?")
    }

    val restoreDialogBody: @Composable () -> Unit = {
        Text("Se restauran bancos, categorías y voz a los valores iniciales. El historial y el PIN se conservan.")
    }

    val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Borrar") }

    val cancelDeleteText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    val deleteDialogTitle: @Composable () -> Unit = {
        Text("¿Borrar movimientos simulados?")
    }

    /**
     * The body promises that real movements stay untouched, so any change to the deletion logic
     * must keep this wording true.
     */
    val deleteDialogBody: @Composable () -> Unit = {
        Text("Solo se eliminan los registros de prueba. Los movimientos reales no se tocan.")
    }

    val saveButtonText: @Composable RowScope.() -> Unit = { Text("Guardar") }

    val cancelSaveText: @Composable RowScope.() -> Unit = { Text("Cancelar") }

    val newPinLabel: @Composable () -> Unit = {
        Text("Nuevo PIN")
    }
}
