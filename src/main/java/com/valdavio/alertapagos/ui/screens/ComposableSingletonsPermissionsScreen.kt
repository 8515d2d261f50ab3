/*
 * Holds the permissions screen's button labels as RowScope Compose lambdas created once, so button
 * content slots reuse the same instance across recompositions.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the permissions screen. */
internal object ComposableSingletonsPermissionsScreen {
    val allowNotificationsText: @Composable RowScope.() -> Unit = {
        Text("Permitir notificaciones")
    }

    /**
     * The label names the battery setting the user should choose.
     */
    val batterySettingsText: @Composable RowScope.() -> Unit = {
        Text("Ajustes de la app (batería: Sin restricciones)")
    }

    val installVoiceText: @Composable RowScope.() -> Unit = {
        Text("Instalar voz en español")
    }
}
