package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.core.announce.Segment
import com.valdavio.alertapagos.core.announce.SofiaPhrases
import com.valdavio.alertapagos.ui.BigButton
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.SofiaAvatar
import com.valdavio.alertapagos.ui.rememberApp
import kotlinx.coroutines.launch

/** Primer arranque: presenta a Sofía y qué hace la app. Al continuar, el onboarding queda hecho. */
@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    ScreenScaffold("Bienvenida") {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SofiaAvatar()
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("Hola, soy Sofía", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Te aviso en voz alta cuando llega un pago a tus apps bancarias.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        app.voice.play(listOf(Segment.Clip(SofiaPhrases.BIENVENIDA)), app.settings.current.volume, "bienvenida")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsWelcomeScreen.listenButtonContent,
            )
            SectionCard(content = ComposableSingletonsWelcomeScreen.privacyBullets)
            BigButton("Continuar", Icons.AutoMirrored.Filled.ArrowForward, Modifier.fillMaxWidth()) {
                app.settings.update { it.copy(onboardingDone = true) }
                onContinue()
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Punto de la lista de bienvenida: icono y texto. */
@Composable
fun Bullet(icon: ImageVector, text: String) {
    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
