package com.valdavio.alertapagos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Verde de la marca: entradas, estados correctos. Oscuro para leerse sobre fondo claro. */
val valdavioMint = Color(0xFF00796B)

/** Ámbar de advertencia: SIMULADO, estados a medias. */
val valdavioAmber = Color(0xFFA15C00)

private val colors = lightColorScheme(
    primary = valdavioMint,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB2DFDB),
    onPrimaryContainer = Color(0xFF00201C),
    secondary = valdavioAmber,
    onSecondary = Color.White,
    background = Color(0xFFF6F8F7),
    surface = Color.White,
    surfaceVariant = Color(0xFFE7ECEA),
    onSurfaceVariant = Color(0xFF444C4A),
)

/** Tema Material 3 claro de la app. */
@Composable
fun ValdavioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
