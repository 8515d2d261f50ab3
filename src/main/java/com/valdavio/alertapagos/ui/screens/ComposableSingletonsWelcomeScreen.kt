/*
 * Holds fixed composable content for the welcome screen: the listen button's label and the block
 * of privacy statements. Both are built once, when the object is first used, and are reused
 * unchanged. Neither takes parameters or reads state.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsWelcomeScreen {
  /**
   * The icon's content description is null because the text next to it already labels the button.
   * The 8 dp spacer separates the icon from the text inside the row.
   */
  internal val listenButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Filled.VolumeUp, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text = "Escuchar a Sofía")
  }

  /**
   * The ColumnScope receiver stacks the four Bullet calls vertically in source order: which
   * notifications are read, on-device storage, never asking for credentials, and the warning to
   * verify in the banking app.
   */
  internal val privacyBullets: @Composable() (ColumnScope.() -> Unit) = @Composable {
    Bullet(
      icon = Icons.Filled.NotificationsActive,
      text = "Lee solo las notificaciones de las apps bancarias que tú elijas (Nequi, Bancolombia, Davivienda, Bold u otras). En Bold se leen únicamente los SMS de pagos, no los demás.",
    )
    Bullet(
      icon = Icons.Filled.WifiOff,
      text = "Tus pagos, montos y notificaciones se guardan solo en este teléfono. Internet se usa únicamente para verificar la licencia (una vez al día).",
    )
    Bullet(
      icon = Icons.Filled.Lock,
      text = "Nunca pide claves bancarias, códigos OTP ni contraseñas.",
    )
    Bullet(
      icon = Icons.Filled.Info,
      text = "Una notificación NO es una confirmación oficial del banco: verifica siempre en tu app bancaria.",
    )
  }
}
