/*
 * Renders the home dashboard, which shows whether the notification listener, its permission and
 * the keep-alive service are working, the latest detected bank movement and shortcuts to the other
 * screens. Live values come from collecting flows into Compose state: listener connection, service
 * running flag, settings and two movement queries. The notification permission and the battery
 * exemption are not flows, so the screen polls them on each resume. Every button and tile reports
 * navigation only by passing a route string to the `nav` callback. The Sofía voice test is the
 * only action that does work directly, launching playback in the screen's coroutine scope.
 */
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
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.valdavio.alertapagos.core.announce.Segment
import com.valdavio.alertapagos.core.announce.SofiaPhrases
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Confidence
import com.valdavio.alertapagos.core.model.Direction
import com.valdavio.alertapagos.service.BatteryHelper
import com.valdavio.alertapagos.service.ListenerReconnect
import com.valdavio.alertapagos.service.ListenerState
import com.valdavio.alertapagos.service.SofiaKeepAliveService
import com.valdavio.alertapagos.ui.BigButton
import com.valdavio.alertapagos.ui.Disclaimer
import com.valdavio.alertapagos.ui.Fmt
import com.valdavio.alertapagos.ui.MovementRow
import com.valdavio.alertapagos.ui.Pill
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.SofiaAvatar
import com.valdavio.alertapagos.ui.StatusRow
import com.valdavio.alertapagos.ui.Tile
import com.valdavio.alertapagos.ui.confidenceColor
import com.valdavio.alertapagos.ui.directionColor
import com.valdavio.alertapagos.ui.rememberApp
import com.valdavio.alertapagos.ui.theme.valdavioAmber
import kotlinx.coroutines.launch

/**
 * `nav` receives route strings such as "owner", "permissions", "history", "diagnostics" and
 * "detail/" followed by a movement id. The screen recomposes whenever any collected flow emits.
 */
@Composable
fun HomeScreen(nav: (String) -> Unit) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    val connected by ListenerState.connected.collectAsState()

    // The permission can change outside the app, for example in system settings. Reading it once
    // in `remember` would keep the stale value, so the ON_RESUME effect below reads it again each
    // time the screen returns to the foreground.
    var permissionGranted by remember { mutableStateOf(ListenerState.isPermissionGranted(app)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        permissionGranted = ListenerState.isPermissionGranted(app)
    }

    // Before the first emission, `latest` is null and `history` is empty. For a moment the "no
    // movements" text may show even when rows exist.
    val latest by app.db.movements().observeLatest().collectAsState(initial = null)
    val history by app.db.movements().observeAll().collectAsState(initial = emptyList())
    // `collectAsState()` without an initial value only applies to a StateFlow, so `settings` holds
    // the current value from the first composition.
    val settings by app.settings.settings.collectAsState()
    val serviceRunningState by SofiaKeepAliveService.running.collectAsState()
    // True means the app is exempt from battery optimization. It is re-read on resume for the
    // same reason as the permission check.
    var batteryOk by remember { mutableStateOf(BatteryHelper.isIgnoringOptimizations(app)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        batteryOk = BatteryHelper.isIgnoringOptimizations(app)
    }

    ScreenScaffold(
        title = "SuenaPlata",
        actions = {
            IconButton(onClick = { nav("owner") }) {
                Icon(Icons.Filled.Person, contentDescription = "Perfil")
            }
        },
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LicenseBanner(nav)

            // Hero Sofía card
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SofiaAvatar()
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Sofía", style = MaterialTheme.typography.titleLarge)
                        // Branch order sets priority. With permission granted, announcements off
                        // and the listener connected, the text is the "anuncios de voz apagados"
                        // message, not "Estoy escuchando".
                        val detail = when {
                            !permissionGranted -> "Necesito autorización para leer notificaciones"
                            !settings.announcementsEnabled -> "Detectando, con anuncios de voz apagados"
                            connected -> "Estoy escuchando tus apps bancarias"
                            else -> "Conectando con el servicio…"
                        }
                        Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Detection counts as ok only when permission and connection are both true. A
                // granted permission without a connection gets its own text and the only way to
                // trigger `forceReconnect`.
                StatusRow(
                    label = "Servicio de detección",
                    ok = permissionGranted && connected,
                    okText = if (permissionGranted && connected) "Activo"
                    else if (permissionGranted) "Autorizado, esperando conexión" else "Inactivo",
                    action = {
                        if (permissionGranted && !connected) TextButton(onClick = { ListenerReconnect.forceReconnect(app) }) { Text("Reconectar") }
                    },
                )
                StatusRow(
                    label = "Permiso de notificaciones",
                    ok = permissionGranted,
                    okText = if (permissionGranted) "Concedido" else "No concedido",
                    action = { if (!permissionGranted) TextButton(onClick = { nav("permissions") }) { Text("Configurar") } },
                )
                // `ok` takes three values. It is true when the service runs and battery
                // optimization is off, null when the service runs but the exemption is missing,
                // and false when the service is not running. For example, `serviceRunningState` =
                // true and `batteryOk` = false gives null and the "falta quitar la optimización"
                // text.
                StatusRow(
                    label = "Funciona con la app cerrada",
                    ok = if (serviceRunningState && batteryOk) true else if (serviceRunningState) null else false,
                    okText = when {
                        serviceRunningState && batteryOk -> "Sí"
                        serviceRunningState -> "Activo, falta quitar la optimización de batería"
                        else -> "No: revisa Permisos"
                    },
                    action = {
                        if (!(serviceRunningState && batteryOk)) {
                            TextButton(onClick = { nav("permissions") }) { Text("Revisar") }
                        }
                    },
                )
            }

            SectionCard(title = "Último movimiento detectado") {
                // Copying into a local `val` lets the smart cast to non-null work. A delegated
                // `by` property cannot be smart-cast.
                val m = latest
                if (m == null) {
                    Text("Aún no hay movimientos. Cuando llegue una notificación bancaria autorizada, aparecerá aquí.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    val category = Category.fromId(m.category)
                    // `Direction.valueOf` throws on a stored name that matches no enum constant.
                    // `runCatching` turns that into `Direction.UNKNOWN`, so a bad row still
                    // renders.
                    val direction = runCatching { Direction.valueOf(m.direction) }.getOrDefault(Direction.UNKNOWN)
                    val confidence = Confidence.fromName(m.confidence)
                    // The amount is stored in cents and formatted by `Fmt.amount`. Its color comes
                    // from the direction, so incoming and outgoing movements are told apart at a
                    // glance.
                    Text(Fmt.amount(m.amountCents), color = directionColor(direction),
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                    Text("${category.label} · ${direction.label}", style = MaterialTheme.typography.titleMedium)
                    Text("${m.bankName} · ${Fmt.dateTime(m.postedAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Pill(confidence.label, confidenceColor(confidence))
                        // Simulated movements get an extra amber pill, so they are not mistaken
                        // for real bank notifications.
                        if (m.isSimulated) Pill("SIMULADO", valdavioAmber)
                    }
                    // The detail route is built by concatenating the movement id onto "detail/".
                    TextButton(onClick = { nav("detail/" + m.id) }) { Text("Ver detalle") }
                }
            }

            // Quick actions
            BigButton(
                text = "Probar voz de Sofía",
                icon = Icons.Filled.RecordVoiceOver,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    scope.launch {
                        // Playback runs in `rememberCoroutineScope`, which is cancelled when
                        // HomeScreen leaves composition. Volume is read from
                        // `app.settings.current` at click time, not from the collected `settings`.
                        // The sample joins a prerecorded clip with synthesized speech for the
                        // amount.
                        app.voice.play(
                            listOf(Segment.Clip(SofiaPhrases.TRANSFERENCIA_RECIBIDA), Segment.Speech("de ochenta y cinco mil pesos.")),
                            volume = app.settings.current.volume,
                            title = "prueba",
                        )
                    }
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The count reflects every row emitted by `observeAll`, not only the five listed
                // below.
                Tile("Historial (${history.size})", Icons.Filled.History, Modifier.weight(1f)) { nav("history") }
                Tile("Configuración", Icons.Filled.Tune, Modifier.weight(1f)) { nav("owner") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Tile("Permisos", Icons.Filled.VerifiedUser, Modifier.weight(1f)) { nav("permissions") }
                Tile("Diagnóstico", Icons.Filled.MonitorHeart, Modifier.weight(1f)) { nav("diagnostics") }
            }

            // The recent list is hidden when history is empty, because the "Último movimiento"
            // card already shows the empty message.
            if (history.isNotEmpty()) {
                SectionCard(title = "Movimientos recientes") {
                    // `take(5)` keeps the first five entries in the order `observeAll` emits them.
                    // Each row opens its own detail route.
                    history.take(5).forEach { m -> MovementRow(m) { nav("detail/" + m.id) } }
                    TextButton(onClick = { nav("history") }) { Text("Ver todos") }
                }
            }

            Disclaimer()
            // The trailing spacer leaves room below the disclaimer at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}
