/*
 * Holds fixed composable lambdas for the voice screen: two button labels, a play icon, minus and
 * plus icons, and a list spacer. Each value is built once, when the object is first used. Callers
 * then reuse the same lambda instance instead of creating a new one on every recomposition.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsVoiceScreen {
  /**
   * The RowScope receiver lets this be passed straight into a row-based content slot, such as a
   * button's content.
   */
  internal val listenVoiceText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Escuchar esta voz")
  }

  internal val testVolumeText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "Probar volumen")
  }

  internal val playIcon: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.PlayCircle,
      contentDescription = "Reproducir",
    )
  }

  /**
   * The LazyItemScope receiver lets this be used as a lazy list item, adding a 16 dp vertical gap.
   */
  internal val listSpacer: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(16.dp))
  }

  /**
   * The minus and plus icons keep their content descriptions so screen readers can announce them.
   */
  internal val minusIcon: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Remove,
      contentDescription = "Menos",
    )
  }

  internal val plusIcon: @Composable() () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Add,
      contentDescription = "Más",
    )
  }
}
