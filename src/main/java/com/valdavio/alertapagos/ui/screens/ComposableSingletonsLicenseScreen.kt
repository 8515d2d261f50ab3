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
  /**
   * The icon has a null description because the text after it names the action, so screen readers
   * read only the label. The 6 dp spacer separates icon and text in the row.
   */
  val `lambda186295678`: @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Chat, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(text = "WhatsApp")
  }

  /**
   * This object holds each lambda as one shared instance, so every call site passes the same
   * lambda.
   */
  val `lambda1049431296`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Activar")
  }

  /**
   * With no text beside it and a null description, screen readers skip this icon.
   */
  val `lambda898314942`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.HourglassTop, contentDescription = null)
  }

  val `lambda1274917698`: @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Chat, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(text = "WhatsApp +1 555 010 0000")
  }

  val `lambda595771474`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Verificar ahora")
  }

  /**
   * These label strings are fixed Spanish text, not looked up from resources.
   */
  val `lambda1119792553`: @Composable () -> Unit = @Composable {
    Text(text = "Nombre del negocio")
  }

  val `lambda169687936`: @Composable () -> Unit = @Composable {
    Text(text = "Tu nombre")
  }

  val `lambda411385249`: @Composable () -> Unit = @Composable {
    Text(text = "WhatsApp / teléfono")
  }

  val `lambda653082562`: @Composable () -> Unit = @Composable {
    Text(text = "Código de quien te la recomendó (opcional)")
  }

  val `lambda894779875`: @Composable () -> Unit = @Composable {
    Text(text = "Código de activación (si te lo dieron)")
  }

  val `lambda654803698`: @Composable () -> Unit = @Composable {
    Text(text = "Servidor de licencias (https://…)")
  }

  val `lambda1147159819`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Guardar servidor")
  }
}
