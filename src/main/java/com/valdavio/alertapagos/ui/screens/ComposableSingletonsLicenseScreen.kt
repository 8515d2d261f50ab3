/*
 * Holds the license screen's fixed Compose content as lambda values, each built once when the
 * object is first used, so every caller receives the same instance. Values with a RowScope
 * receiver lay their children out inside a row, as a button body does, while the plain ones fit
 * slots that take any composable, such as labels or icons.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the license screen.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsLicenseScreen {
  val whatsAppButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // A null contentDescription makes the icon decorative, so accessibility services skip it and
    // read only the text beside it.
    Icon(imageVector = Icons.Filled.Chat, contentDescription = null)
    // The 6 dp spacer keeps the icon and text apart within the row.
    Spacer(Modifier.width(6.dp))
    Text(text = "WhatsApp")
  }

  val activateText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Activar")
  }

  val hourglassIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.HourglassTop, contentDescription = null)
  }

  /**
   * Same icon, gap and text layout as whatsAppButtonContent, but the label also shows the phone
   * number.
   */
  val whatsAppNumberButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Chat, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(text = "WhatsApp +1 555 010 0000")
  }

  val verifyNowText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Verificar ahora")
  }

  /**
   * This and the following labels take no receiver, so they fit slots that accept any composable.
   */
  val businessNameLabel: @Composable () -> Unit = @Composable {
    Text(text = "Nombre del negocio")
  }

  val yourNameLabel: @Composable () -> Unit = @Composable {
    Text(text = "Tu nombre")
  }

  val phoneLabel: @Composable () -> Unit = @Composable {
    Text(text = "WhatsApp / teléfono")
  }

  val referralCodeLabel: @Composable () -> Unit = @Composable {
    Text(text = "Código de quien te la recomendó (opcional)")
  }

  val activationCodeLabel: @Composable () -> Unit = @Composable {
    Text(text = "Código de activación (si te lo dieron)")
  }

  val serverUrlLabel: @Composable () -> Unit = @Composable {
    Text(text = "Servidor de licencias (https://…)")
  }

  val saveServerText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Guardar servidor")
  }
}
