/*
 * Shows one stored bank movement, looked up by id, as a scrolling set of cards. DetailScreen
 * collects the database row as Compose state and shows a loading text until the row arrives. It
 * then turns the stored string fields into category, direction and confidence values and uses them
 * for the display and for replaying the voice announcement. Field is the label-over-value row that
 * the cards share.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.core.announce.AnnouncementBuilder
import com.valdavio.alertapagos.core.model.AnnounceStatus
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Confidence
import com.valdavio.alertapagos.core.model.Direction
import com.valdavio.alertapagos.core.model.ParsedMovement
import com.valdavio.alertapagos.ui.BigButton
import com.valdavio.alertapagos.ui.Disclaimer
import com.valdavio.alertapagos.ui.Fmt
import com.valdavio.alertapagos.ui.Pill
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.confidenceColor
import com.valdavio.alertapagos.ui.directionColor
import com.valdavio.alertapagos.ui.rememberApp
import com.valdavio.alertapagos.ui.theme.valdavioAmber
import com.valdavio.alertapagos.ui.theme.valdavioMint
import kotlinx.coroutines.launch

@Composable
fun DetailScreen(id: String, onBack: () -> Unit) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    // With initial = null, the first composition always shows the loading text. The screen
    // recomposes whenever the observed flow emits a new value.
    val item by app.db.movements().observeById(id).collectAsState(initial = null)

    ScreenScaffold("Detalle del movimiento", onBack) {
        // A local copy is needed because a delegated property can't be smart-cast; after the null
        // check m is non-null for the rest of the block.
        val m = item
        if (m == null) {
            Text("Cargando…")
            // This returns only from the scaffold's content lambda, so no card is built while the
            // row is missing.
            return@ScreenScaffold
        }
        val category = Category.fromId(m.category)
        // valueOf throws for any name that is not an exact, case-sensitive match of a constant.
        // runCatching turns that into UNKNOWN instead of crashing the screen.
        val direction = runCatching { Direction.valueOf(m.direction) }.getOrDefault(Direction.UNKNOWN)
        val confidence = Confidence.fromName(m.confidence)

        // The scroll state is remembered so the scroll position survives recompositions caused by
        // new emissions of the row.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            SectionCard {
                Text(Fmt.amount(m.amountCents), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = directionColor(direction))
                Text(category.label, style = MaterialTheme.typography.titleLarge)
                Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Pill(confidence.label, confidenceColor(confidence))
                    if (m.isSimulated) Pill("SIMULADO", valdavioAmber)
                }
                Text(confidence.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
            }

            SectionCard(title = "Datos") {
                Field("Fecha", Fmt.date(m.postedAt))
                Field("Hora", Fmt.time(m.postedAt))
                Field("Aplicación bancaria", "${m.bankName} (${m.packageName})")
                Field("Tipo de movimiento", category.label)
                Field("Dirección", direction.label)
                Field("Importe", Fmt.amount(m.amountCents))
                Field("Referencia", m.reference ?: "No disponible")
                Field("Nivel de confianza", confidence.label)
                Field("Estado del anuncio", AnnounceStatus.fromName(m.announceStatus).label)
                // This row appears only when announcement text was stored.
                m.announceText?.let { Field("Lo que dijo Sofía", it) }
                Field("Identificador", m.id)
            }

            SectionCard(title = "Velocidad del aviso") {
                Field("Llegó la notificación del banco", Fmt.time(m.postedAt))
                // The timestamps are subtracted as milliseconds. For example, posted at
                // 10:00:00.000 and detected at 10:00:01.500 passes 1500 to Fmt.seconds.
                Field("Valdavio la detectó", "${Fmt.time(m.detectedAt)} (${Fmt.seconds(m.detectedAt - m.postedAt)} después)")
                val sp = m.speakStartedAt
                // A null speech start time takes the else branch, which shows an explanatory text
                // instead of a time and skips the total-delay line.
                if (sp != null) {
                    Field("La voz empezó a sonar", Fmt.time(sp))
                    // The comparison below includes the boundary: a d of 5000 is shown in mint and
                    // a d of 5001 in amber.
                    val d = sp - m.postedAt
                    // Up to five seconds of total delay is shown as fast
                    Text("Retraso total: ${Fmt.seconds(d)}",
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                        color = if (d <= 5_000) valdavioMint else valdavioAmber)
                } else Field("La voz empezó a sonar", "Sin dato (no habló, estaba en silencio o el movimiento es de una versión anterior)")
                Text("Se mide desde la hora en que la app del banco publicó la notificación en este teléfono. Si el banco envía la notificación tarde, ese retraso no aparece aquí.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            SectionCard(title = "Notificación original (texto completo)") {
                val cm = LocalClipboardManager.current
                // The flag lives only while this card stays in composition, so the confirmation
                // label resets when the screen is opened again.
                var copied by remember { mutableStateOf(false) }
                // Wrapping the text in SelectionContainer lets the user long-press and copy parts
                // of it by hand.
                SelectionContainer {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Título: ${m.title ?: "(sin título)"}", fontWeight = FontWeight.SemiBold)
                        Text(m.text ?: "(sin texto)")
                        Text("App: ${m.packageName}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Missing title or text become empty strings in the copied text rather than the
                // placeholder wording shown above.
                TextButton(onClick = {
                    cm.setText(AnnotatedString("App: ${m.packageName}\nTítulo: ${m.title ?: ""}\nTexto: ${m.text ?: ""}"))
                    copied = true
                }) { Text(if (copied) "Copiado: pégalo en un mensaje" else "Copiar texto para enviar como ejemplo") }
            }

            SectionCard(title = "Cómo se interpretó") {
                Text(m.analysisNotes, style = MaterialTheme.typography.bodySmall)
            }

            BigButton("Repetir anuncio", Icons.Filled.Replay, Modifier.fillMaxWidth(), false) {
                // The coroutine belongs to this screen's composition scope and is cancelled if the
                // screen leaves composition.
                scope.launch {
                    // The movement is rebuilt from the stored fields and the values already
                    // decoded above, so the replay uses what the screen shows and does not parse
                    // the notification again.
                    val parsed = ParsedMovement(m.bankId, category, direction, m.amountCents, m.reference, confidence)
                    // Settings are read when the button is tapped, so the replay follows the
                    // current settings rather than those in effect when the movement was first
                    // announced.
                    val plan = AnnouncementBuilder.build(parsed, m.bankName, app.settings.current, m.text ?: "")
                    app.voice.play(plan, app.settings.current.volume, "repetir")
                }
            }

            Disclaimer()
            // This leaves empty space below the disclaimer at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Shows a muted small label above its value in a larger style, and the 4dp vertical padding spaces
 * consecutive rows inside a card.
 */
@Composable fun Field(label: String, value: String) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
