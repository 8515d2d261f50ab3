/*
 * Builds the owner-only voice settings screen as a lazy list of cards. The cards read the app's
 * settings, text-to-speech status and license state as Compose state, and each control writes its
 * change back through app.settings.update with a copy of the settings. Because those reads go
 * through collectAsState, a stored change recomposes the screen with the new values. Test buttons
 * launch playback on the screen's coroutine scope through playSegments, mixing recorded phrase
 * clips with spoken amount text. The quiet-hours steppers move a minute-of-day value in 30-minute
 * steps that wrap around midnight.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.announce.Segment
import com.valdavio.alertapagos.core.announce.SofiaPhrases
import com.valdavio.alertapagos.core.money.SpanishNumberWords
import com.valdavio.alertapagos.core.settings.AnnounceMode
import com.valdavio.alertapagos.core.settings.ChorusPolicy
import com.valdavio.alertapagos.core.settings.VoiceGender
import com.valdavio.alertapagos.service.SofiaKeepAliveService
import com.valdavio.alertapagos.ui.BigButton
import com.valdavio.alertapagos.ui.Fmt
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.rememberApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The whole screen body is passed as the content lambda of RequireOwner, together with the section
 * title "Voz" and the back callback.
 */
@Composable
fun VoiceScreen(onBack: () -> Unit) = RequireOwner("Voz", onBack) {
    val app = rememberApp()
    // Reading .value from collectAsState subscribes this composition to the flow, so every
    // settings update recomposes all the cards below.
    val settings = app.settings.settings.collectAsState().value
    val ttsStatus = app.voice.status.collectAsState().value
    // The scope is tied to this composition, so test playback launched on it is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val licenseState = app.license.state.collectAsState().value.state
    // When the license state forces the chorus on, the switch shows chorusActive rather than the
    // raw chorusEnabled flag. For example, with chorusEnabled false during a forced period it
    // still shows as on.
    val chorusForcedOn = ChorusPolicy.isForcedOn(licenseState)
    val chorusActive = ChorusPolicy.shouldPlay(settings.chorusEnabled, licenseState)
    ScreenScaffold("Voz y anuncios", onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {

            item {
                SectionCard("Anuncios") {
                    SwitchRow(
                        "Anuncios de voz activados", settings.announcementsEnabled
                    ) { v -> app.settings.update { it.copy(announcementsEnabled = v) } }
                    // The switch is disabled while the chorus is forced on, so the stored flag
                    // cannot be changed until the license state stops forcing it.
                    SwitchRow("Coro de SuenaPlata antes del aviso",
                        chorusActive, enabled = !chorusForcedOn) { v ->
                        app.settings.update { it.copy(chorusEnabled = v) }
                    }
                    if (chorusForcedOn) {
                        Text("Siempre activo durante la prueba",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(bottom = 4.dp))
                    }
                    SwitchRow("Decir el nombre del banco", settings.sayBankName) { v ->
                        app.settings.update { it.copy(sayBankName = v) }
                    }

                    Spacer(Modifier.height(8.dp))
                    Text("Tipo de anuncio", style = MaterialTheme.typography.labelLarge)
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                        // The index and entries.size let itemShape round only the outer edges of
                        // the first and last segments. Selection compares each entry with
                        // settings.mode.
                        AnnounceMode.entries.forEachIndexed { i, mode ->
                            SegmentedButton(
                                selected = settings.mode == mode,
                                onClick = { app.settings.update { it.copy(mode = mode) } },
                                shape = SegmentedButtonDefaults.itemShape(i, AnnounceMode.entries.size),
                            ) { Text(mode.label) }
                        }
                    }
                    // Only BRIEF gets the short example; every other announce mode shows the full
                    // sentence with amount and bank.
                    Text(
                        if (settings.mode == AnnounceMode.BRIEF)
                            "Ej.: \"Atención, recibiste una transferencia. Ochenta y cinco mil pesos.\""
                        else
                            "Ej.: \"Atención, recibiste una transferencia de ochenta y cinco mil pesos en Nequi.\"",
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            item {
                SectionCard("Voz del asistente") {
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        // Each tap saves the gender and then calls the keep-alive service start
                        // with a reason string, even when the same gender is tapped again.
                        VoiceGender.entries.forEachIndexed { i, g ->
                            SegmentedButton(
                                selected = settings.voiceGender == g,
                                onClick = {
                                    app.settings.update { it.copy(voiceGender = g) }
                                    SofiaKeepAliveService.start(app, "voz cambiada")
                                },
                                shape = SegmentedButtonDefaults.itemShape(i, VoiceGender.entries.size),
                            ) { Text(g.label) }
                        }
                    }
                    // Cuántas frases tienen grabación para la voz elegida.
                    val grabadas = SofiaPhrases.texts.keys.count { app.voice.hasClip(it, settings.voiceGender) }
                    // grabadas counts phrase ids that have a clip for the current gender, and
                    // totales is the number of phrase texts. For example, 9 of 12 for the male
                    // voice adds the note that the missing phrases fall back to the phone voice.
                    val totales = SofiaPhrases.texts.size
                    // Only the male branch reports missing clips and which phone voice is used for
                    // amounts. The female branch always shows a single fixed sentence with the
                    // counts.
                    val estado = if (settings.voiceGender == VoiceGender.MALE) buildString {
                        append("Mateo: frases grabadas $grabadas de $totales")
                        if (grabadas < totales) append(" (las que faltan se dicen con la voz del teléfono)")
                        append(". Importes: ")
                        // A null maleVoiceName selects the fallback text about using the phone
                        // voice with a lower pitch.
                        append(ttsStatus.maleVoiceName?.let { "voz masculina del teléfono ($it)." }
                            ?: "este teléfono no tiene una voz masculina reconocible; se usa la voz del teléfono con tono más grave.")
                    } else {
                        "Sofía: frases grabadas ($grabadas de $totales) + voz del teléfono para los importes."
                    }
                    Text(estado,
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.bodySmall)
                    // The test plays only the BIENVENIDA clip, so it exercises the recorded voice
                    // and not the phone voice.
                    TextButton(onClick = {
                        scope.playSegments(app, listOf(Segment.Clip(SofiaPhrases.BIENVENIDA)))
                    }) { Text("Probar voz") }
                }
            }

            item {
                SectionCard("Volumen de la voz: ${settings.volume} %") {
                    // The slider is limited to 10 through 100, and toInt truncates the float. For
                    // example, a drag to 57.8 stores 57, and every intermediate drag position is
                    // written to settings.
                    Slider(
                        value = settings.volume.toFloat(), valueRange = 10f..100f,
                        onValueChange = { app.settings.update { s -> s.copy(volume = it.toInt()) } },
                    )
                    Text("Usa también el volumen multimedia del teléfono (actual: ${app.voice.mediaVolumePercent()} %).",
                        style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = {
                        scope.playSegments(app, listOf(Segment.Clip(SofiaPhrases.ESCUCHANDO)))
                    }) { Text("Probar volumen") }
                }
            }

            item {
                SectionCard("Horario silencioso") {
                    // Disabling this switch leaves the stored start and end minutes unchanged, so
                    // re-enabling it restores the previous window.
                    SwitchRow("No anunciar en este horario (sí se guarda)", settings.quietHoursEnabled) { v ->
                        app.settings.update { it.copy(quietHoursEnabled = v) }
                    }
                    TimeStepper("Desde", settings.quietStartMinute) {
                        app.settings.update { s -> s.copy(quietStartMinute = it) }
                    }
                    TimeStepper("Hasta", settings.quietEndMinute) {
                        app.settings.update { s -> s.copy(quietEndMinute = it) }
                    }
                }
            }

            item {
                SectionCard("Prueba de voz") {
                    // The offline suffix appears only when offline is exactly true; null and false
                    // both omit it. The locale part is omitted when locale is null.
                    Text("Voz del teléfono (importes): ${ttsStatus.state}" +
                        (ttsStatus.locale?.let { " · $it" } ?: "") +
                        if (ttsStatus.offline == true) " · sin Internet" else "",
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    // This example joins a recorded clip with phone speech for 8,500,000 pesos, so
                    // it exercises both playback paths in one sequence.
                    BigButton("Ejemplo con importe", Icons.Filled.RecordVoiceOver, Modifier.fillMaxWidth(), onClick = {
                        scope.playSegments(app, listOf(
                            Segment.Clip(SofiaPhrases.TRANSFERENCIA_RECIBIDA),
                            Segment.Speech("de " + SpanishNumberWords.pesos(8_500_000) + "."),
                        ))
                    })
                    Spacer(Modifier.height(6.dp))
                    // Uses 125,000,000 to exercise the millions wording of SpanishNumberWords
                    // after the PAGO_RECIBIDO clip.
                    BigButton("Ejemplo con millones", Icons.Filled.RecordVoiceOver, Modifier.fillMaxWidth(), false, onClick = {
                        scope.playSegments(app, listOf(
                            Segment.Clip(SofiaPhrases.PAGO_RECIBIDO),
                            Segment.Speech("de " + SpanishNumberWords.pesos(125_000_000) + "."),
                        ))
                    })
                }
            }

            // One PhraseRow is shown for each phrase entry, in the map's iteration order. Each row
            // receives the selected gender, so it shows that gender's recording state.
            items(SofiaPhrases.texts.entries.toList()) { entry ->
                PhraseRow(
                    id = entry.key,
                    text = entry.value,
                    gender = settings.voiceGender,
                    voice = app.voice,
                )
            }

            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * The volume is read from app.settings.current when the playback coroutine runs, not from the
 * composed snapshot, so it uses the latest stored value. Callers ignore the returned Job.
 */
private fun CoroutineScope.playSegments(app: ValdavioApp, segments: List<Segment>): Job =
    launch { app.voice.play(segments, app.settings.current.volume, "prueba de voz") }

/**
 * Steps a minute-of-day value (0 to 1439) by half hours and hands the new value to onChange; the
 * caller decides where it is stored.
 */
@Composable
fun TimeStepper(label: String, minute: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(64.dp))
        // Adding 1440 before subtracting keeps the result non-negative. For example, 0 becomes (0
        // + 1440 − 30) % 1440 = 1410, which is 23:30.
        IconButton(onClick = { onChange((minute + 1440 - 30) % 1440) }) { Text("−") }
        Text(Fmt.minuteOfDay(minute), modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium)
        // The modulo wraps past midnight; for example, 1425 (23:45) becomes 1455 % 1440 = 15,
        // which is 00:15.
        IconButton(onClick = { onChange((minute + 30) % 1440) }) { Text("+") }
    }
}
