/*
 * Builds a diagnostics screen that gathers the app's runtime state into one scrolling list and
 * offers hands-on tests. Permission and battery status are polled on each resume. Listener, voice
 * and keep-alive state, plus database counts and logs, arrive as flows collected into Compose
 * state. Buttons launch coroutines in the screen's scope to play Sofía clips through app.voice or
 * to push crafted RawNotification values through app.processor. Their outcomes go into local
 * result strings that the matching cards render.
 */
package com.valdavio.alertapagos.ui.screens

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.valdavio.alertapagos.BuildConfigInfo
import com.valdavio.alertapagos.core.announce.SofiaPhrases
import com.valdavio.alertapagos.core.announce.Segment
import com.valdavio.alertapagos.core.model.RawNotification
import com.valdavio.alertapagos.core.parsing.BankRegistry
import com.valdavio.alertapagos.core.parsing.SampleNotifications
import com.valdavio.alertapagos.service.BatteryHelper
import com.valdavio.alertapagos.service.ListenerState
import com.valdavio.alertapagos.service.ProcessResult
import com.valdavio.alertapagos.service.SofiaKeepAliveService
import com.valdavio.alertapagos.ui.BigButton
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.StatusRow
import com.valdavio.alertapagos.ui.Fmt
import com.valdavio.alertapagos.ui.rememberApp
import com.valdavio.alertapagos.voice.PlayResult
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    // The remembered value alone would stay stale after the user changes the permission in system
    // settings and comes back. The ON_RESUME effect below re-reads it each time the screen becomes
    // active again.
    var permissionGranted by remember { mutableStateOf(ListenerState.isPermissionGranted(app)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        permissionGranted = ListenerState.isPermissionGranted(app)
    }
    // Each flow below is collected into state, so the status rows recompose as soon as the service
    // or voice engine publishes a change.
    val connected by ListenerState.connected.collectAsState()
    val lastSeenAt by ListenerState.lastSeenAt.collectAsState()
    val recentPackages by ListenerState.recentPackages.collectAsState()
    val tts by app.voice.status.collectAsState()
    val bgRunning by SofiaKeepAliveService.running.collectAsState()
    // Same pattern as the permission check: read once on first composition, then refreshed on
    // every resume, because nothing else updates this value.
    var batteryOk by remember { mutableStateOf(BatteryHelper.isIgnoringOptimizations(app)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        batteryOk = BatteryHelper.isIgnoringOptimizations(app)
    }
    // The initial values (0 and an empty list) are what the first frames show until the Room flows
    // emit.
    val count by app.db.movements().observeCount().collectAsState(0)
    val logs by app.db.diagnostics().observeRecent().collectAsState(emptyList())
    // Separa los clips incluidos en la app de los que faltan.
    val mp3Check = remember { SofiaPhrases.texts.keys.partition { app.voice.hasClip(it) } }
    // Simulator inputs start with a sample bank id and text. The result strings stay null until a
    // test runs, so their Text is not shown at first.
    var simBank by remember { mutableStateOf("nequi") }
    var simText by remember { mutableStateOf("Recibiste \$50.000 de una transferencia de JUAN PEREZ.") }
    var simResult by remember { mutableStateOf<String?>(null) }
    var mp3TestResult by remember { mutableStateOf<String?>(null) }

    ScreenScaffold("Diagnóstico", onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                SectionCard(title = "Estado") {
                    StatusRow("Permiso de notificaciones", permissionGranted,
                        if (permissionGranted) "Concedido" else "No concedido")
                    StatusRow("Servicio de escucha", connected, if (connected) "Conectado" else "Desconectado")
                    StatusRow("Servicio en primer plano (Sofía escuchando)", bgRunning,
                        if (bgRunning) "Activo" else "Inactivo")
                    StatusRow("Optimización de batería", batteryOk,
                        if (batteryOk) "Desactivada (bien)" else "Activa: Android puede dormir la app")
                    StatusRow("Última notificación vista", lastSeenAt != null,
                        lastSeenAt?.let { Fmt.dateTime(it) } ?: "Ninguna desde que se abrió la app")
                    StatusRow("Voz del teléfono (TTS)", tts.ready,
                        tts.state + (tts.locale?.let { " · $it" } ?: "") + (tts.voiceName?.let { " · $it" } ?: ""))
                    // The trailing if is part of the string concatenation. With 10 phrase keys and
                    // 8 clips found, the row reads "8 de 10 incluidos (faltan: se usa la voz del
                    // teléfono)" and is marked not OK.
                    StatusRow("Audios MP3 de Sofía", mp3Check.second.isEmpty(),
                        "${mp3Check.first.size} de ${SofiaPhrases.texts.size} incluidos" +
                            if (mp3Check.second.isNotEmpty()) " (faltan: se usa la voz del teléfono)" else "")
                    StatusRow("Movimientos guardados", true, "$count (base de datos local Room)")
                    StatusRow("Internet", true, "No se necesita: todo funciona localmente")
                    // Null is passed as the status flag here, unlike the Boolean rows above.
                    StatusRow("Versión", null,
                        "${BuildConfigInfo.VERSION} · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
                    TextButton(onClick = {
                        // Prueba auditiva: si suena, la salida de audio funciona.
                        scope.launch {
                            // Plays a single clip chosen by the current permission flag. Running
                            // in scope ties the playback coroutine to this screen's composition.
                            app.voice.play(
                                listOf(
                                    Segment.Clip(
                                        if (permissionGranted) SofiaPhrases.TODO_OK else SofiaPhrases.REQUIERE_AUTORIZACION
                                    )
                                ),
                                app.settings.current.volume, "diagnóstico"
                            )
                        }
                    }) { Text("🔊 Probar voz y audio del celular") }
                }
            }

            // Comprobación de los audios MP3 de Sofía: reproduce uno por uno
            // los clips incluidos en la app y cuenta cuántos sonaron completos.
            item {
                SectionCard(title = "Comprobar audios de Sofía") {
                    Text(
                        "Reproduce uno por uno los ${SofiaPhrases.texts.size} audios incluidos en la app y cuenta cuántos sonaron completos.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    BigButton(
                        text = "Reproducir todos",
                        icon = Icons.Filled.LibraryMusic,
                        modifier = Modifier.fillMaxWidth(),
                        false,
                        onClick = {
                            scope.launch {
                                // Clips play strictly one after another, because each play call is
                                // awaited before the loop moves on. mp3TestResult is overwritten
                                // per clip to show progress, then replaced by the summary.
                                val ids = SofiaPhrases.texts.keys
                                var ok = 0
                                val failed = mutableListOf<String>()
                                ids.forEachIndexed { index, id ->
                                    mp3TestResult = "Reproduciendo ${index + 1} de ${ids.size}: $id"
                                    val result = app.voice.play(
                                        listOf(Segment.Clip(id)), app.settings.current.volume, "comprobar $id",
                                    )
                                    // Cualquier resultado distinto de ALL_MP3 cuenta como fallo.
                                    if (result == PlayResult.ALL_MP3) ok++
                                    else failed.add(id)
                                }
                                // Example: 3 ids where the second returns anything but ALL_MP3
                                // gives "MP3 reproducidos completos: 2 de 3 · Con problema: "
                                // followed by that id.
                                mp3TestResult = "MP3 reproducidos completos: $ok de ${ids.size}" +
                                    if (failed.isNotEmpty()) " · Con problema: ${failed.joinToString()}" else ""
                                // mp3TestResult is a delegated property, so it cannot be
                                // smart-cast to non-null after the assignment above. Hence the
                                // elvis fallback.
                                app.log("AUDIO", mp3TestResult ?: "")
                            }
                        },
                    )
                    mp3TestResult?.let { Text(it, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.primary) }
                }
            }

            // This card is added only when some clips are missing. Because mp3Check is remembered,
            // it does not appear or vanish while the screen is open.
            if (mp3Check.second.isNotEmpty()) {
                item {
                    SectionCard(title = "MP3 faltantes") {
                        mp3Check.second.forEach { Text("• $it.mp3", style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }

            item {
                SectionCard(title = "Simulador (datos de prueba)") {
                    Text(
                        "Pasa un texto por el mismo flujo que una notificación real: análisis, duplicados, " +
                            "historial y voz. Se guarda marcado como SIMULADO.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    // selected is null when simBank is not a registered id. The options list pairs
                    // each built-in bank id with its display name, and picking an option stores
                    // the id.
                    DropChip(
                        label = "Banco",
                        selected = BankRegistry.byId(simBank)?.displayName,
                        options = BankRegistry.builtIn.map { it.bankId to it.displayName },
                        onPick = { simBank = it },
                    )
                    OutlinedTextField(
                        value = simText, onValueChange = { simText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Texto de la notificación") },
                        minLines = 2,
                    )
                    Spacer(Modifier.height(6.dp))
                    BigButton(
                        text = "Simular notificación",
                        icon = Icons.Filled.Science,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            scope.launch {
                                // The bank's first known package is used so the simulated
                                // notification carries that app's package name. If the bank id is
                                // unknown, "simulacion" is used and the title falls back to an
                                // empty string.
                                val pkg = BankRegistry.byId(simBank)?.knownPackages?.first()
                                val result = app.processor.process(
                                    RawNotification(
                                        packageName = pkg ?: "simulacion",
                                        title = BankRegistry.byId(simBank)?.displayName ?: "",
                                        text = simText, bigText = null,
                                        postedAt = System.currentTimeMillis(),
                                        notificationKey = "sim:${System.nanoTime()}",
                                    ),
                                    simulated = true, simulatedBankId = simBank,
                                )
                                // The when is used as a value, so it must cover every
                                // ProcessResult case. A new result type needs a branch here and in
                                // the sample handler below.
                                simResult = when (result) {
                                    is ProcessResult.Stored -> "Guardado como ${result.parsed.category.label} · " +
                                        "${result.parsed.confidence.label} · ${result.status.label}"
                                    is ProcessResult.Duplicate -> "Duplicado: ${result.reason}"
                                    is ProcessResult.Ignored -> "Ignorado: ${result.reason}"
                                }
                            }
                        },
                    )
                    simResult?.let { Text(it, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.primary) }

                    Spacer(Modifier.height(6.dp))
                    Text("Ejemplos simulados:", style = MaterialTheme.typography.labelLarge)
                    // Each sample button loads its bank and text into the editable fields and
                    // processes the sample at once, without a second press.
                    SampleNotifications.all.forEach { s ->
                        TextButton(onClick = { simBank = s.bankId; simText = s.text
                            // Ejecuta de inmediato con el texto cargado.
                            scope.launch {
                                // Same fallback as the main simulator, but the title comes from
                                // the sample itself rather than the registry's display name.
                                val pkg = BankRegistry.byId(s.bankId)?.knownPackages?.first() ?: "simulacion"
                                // Positional arguments follow the named order used above: package,
                                // title, text, no big text, posted time, unique key.
                                val result = app.processor.process(
                                    RawNotification(pkg, s.title, s.text, null, System.currentTimeMillis(),
                                        "sim:${System.nanoTime()}"),
                                    simulated = true, simulatedBankId = s.bankId,
                                )
                                simResult = when (result) {
                                    is ProcessResult.Stored -> "Guardado como ${result.parsed.category.label} · " +
                                        "${result.parsed.confidence.label} · ${result.status.label}"
                                    is ProcessResult.Duplicate -> "Duplicado: ${result.reason}"
                                    is ProcessResult.Ignored -> "Ignorado: ${result.reason}"
                                }
                            }
                        }) { Text(s.label) }
                    }
                }
            }

            // Each entry is destructured into a package name and a timestamp, shown as a time
            // followed by the package in monospace.
            if (recentPackages.isNotEmpty()) {
                item {
                    SectionCard(title = "Apps que notificaron recientemente") {
                        recentPackages.forEach { (pkg, ts) ->
                            Text("${Fmt.time(ts)}  $pkg", style = MaterialTheme.typography.bodySmall,
                                fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }

            item { SectionCard(title = "Registro") { Text("Ejemplo de registro") } }
            // Keying rows by log id keeps item identity stable as newer entries arrive from the
            // flow.
            items(logs, key = { it.id }) { l ->
                Text("${Fmt.time(l.at)} [${l.tag}] ${l.message}",
                    style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            }
            // A closing marker placed after the last log row.
            item { Text("Fin del diagnóstico", modifier = Modifier.padding(vertical = 8.dp)) }
        }
    }
}
