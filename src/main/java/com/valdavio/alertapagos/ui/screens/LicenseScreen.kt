/*
 * Builds the license banner and the license screen in Compose, plus helpers that open a WhatsApp
 * chat and count the days to a deadline. Both composables collect the entitlement flow
 * `app.license.state`, so they redraw whenever the license layer publishes a new entitlement. Each
 * one picks its layout from `allowed`, `state`, `claims` and `until`. User actions call suspend
 * methods on `app.license` (`check`, `register`) from a composition-scoped coroutine and show the
 * returned text as a message. `daysLeft` supplies the remaining-day count to both screens.
 */
package com.valdavio.alertapagos.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.license.Entitlement
import com.valdavio.alertapagos.license.LicenseState
import com.valdavio.alertapagos.ui.Fmt
import com.valdavio.alertapagos.ui.OwnerSession
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.StatusRow
import com.valdavio.alertapagos.ui.rememberApp
import kotlinx.coroutines.launch
import java.net.URLEncoder

/** Banner que pide activar la licencia o avisa que la prueba gratis vence pronto. */
@Composable
fun LicenseBanner(nav: (String) -> Unit) {
    val app = rememberApp()
    val ctx = LocalContext.current
    // Delegated `by` collection makes each new entitlement emitted by the license state trigger
    // recomposition of this banner.
    val ent by app.license.state.collectAsState()
    // A null `until` yields a null day count, which the branches below replace with defaults.
    val days = daysLeft(ent.until)

    // The `when` has no else branch, so an allowed, non-local entitlement that is not a trial
    // within two days of its end renders nothing.
    when {
        // Blocked entitlements take precedence over every trial case because this branch is tested
        // first.
        !ent.allowed -> Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
            ),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Activa tu licencia",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "${ent.state.label}. Sofía sigue guardando los movimientos en el historial, pero " +
                        "no los anuncia en voz alta hasta activar la licencia.",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { openWhatsApp(ctx, ent) }) {
                        Text("Suscribirme por WhatsApp")
                    }
                    OutlinedButton(onClick = { nav("license") }) {
                        ListItem(
                            headlineContent = { Text("Tengo una clave") },
                            leadingContent = { Icon(Icons.Filled.Key, null) },
                        )
                    }
                }
            }
        }

        // LOCAL_TRIAL always shows the card. TRIAL shows it only with two days or fewer left. A
        // missing date becomes 99, which keeps the card hidden. For example, 1.5 days left rounds
        // up to 2, and 2 <= 2 shows the card.
        ent.state == LicenseState.LOCAL_TRIAL ||
            (ent.state == LicenseState.TRIAL && (days ?: 99) <= 2) -> Card(
            onClick = { nav("license") },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A null count is displayed as 0 days, and the supporting line differs for a local
            // trial versus a server trial.
            ListItem(
                headlineContent = {
                    Text("Prueba gratis: ${days ?: 0} día(s)")
                },
                supportingContent = {
                    Text(
                        if (ent.state == LicenseState.LOCAL_TRIAL) {
                            "Registra tu negocio para no perder los anuncios."
                        } else {
                            "Al terminar, activa tu plan por WhatsApp."
                        },
                    )
                },
                leadingContent = { Icon(Icons.Filled.AccessTime, null) },
            )
        }
    }
}

/**
 * Shows full license status and a refresh action when claims exist, or a registration form when
 * they don't, plus an owner-only panel for the server URL and diagnostics.
 */
@Composable
fun LicenseScreen(onBack: () -> Unit) {
    val app = rememberApp()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ent by app.license.state.collectAsState()

    // Form fields live in `remember`, so they survive recomposition but reset when this screen
    // leaves composition.
    var business by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var referral by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds the last result text from check, register or URL save. Null hides the message card.
    var message by remember { mutableStateOf<String?>(null) }
    // Seeded once from the current base URL. Later changes to `baseUrl` elsewhere do not refresh
    // this field.
    var serverUrl by remember { mutableStateOf(app.license.baseUrl) }
    // The presence of claims decides between the verify button and the registration form, so
    // registering successfully swaps the UI on the next emission.
    val hasClaims = ent.claims != null

    ScreenScaffold("Licencia", onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard("Estado") {
                StatusRow("Licencia", ent.allowed, ent.state.label)
                ent.claims?.let { c ->
                    if (c.business.isNotBlank()) StatusRow("Negocio", true, c.business)
                    // Known plan codes are translated for display, and any other code is shown
                    // verbatim.
                    val plan = when (c.plan) {
                        "annual" -> "Anual"
                        "trial" -> "Prueba gratis"
                        "monthly" -> "Mensual"
                        else -> c.plan
                    }
                    StatusRow("Plan", true, plan)
                }
                ent.until?.let { until ->
                    val left = daysLeft(until)?.takeIf { it >= 0 }
                    val extra = if (left != null) " ($left día(s))" else ""
                    StatusRow(
                        if (ent.allowed) "Vence" else "Fecha",
                        ent.allowed, "${Fmt.dateTime(until)}$extra",
                    )
                }
                // A timestamp of zero or less is treated as never verified and hides the row.
                if (app.license.lastCheckOkAt > 0) {
                    StatusRow("Última verificación", true, Fmt.dateTime(app.license.lastCheckOkAt))
                }
                app.license.lastError?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { openWhatsApp(ctx, ent) }) {
                        Text("Suscribirme por WhatsApp")
                    }
                }
                // Verification is offered only once claims exist, since the check needs a
                // registered license.
                if (hasClaims) {
                    Spacer(Modifier.height(4.dp))
                    // `busy` is set before launching, so a second tap is disabled at once. The
                    // message is cleared first so stale text does not linger while `check()` runs.
                    OutlinedButton(
                        onClick = {
                            busy = true
                            scope.launch {
                                message = null
                                message = app.license.check()
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) {
                        ListItem(
                            headlineContent = { Text("Verificar ahora") },
                            leadingContent = { Icon(Icons.Filled.Refresh, null) },
                        )
                    }
                }
                Text(
                    "Prueba gratis de 7 días desde la instalación. Luego, plan mensual o anual. Si se " +
                        "vence, la app sigue guardando los movimientos pero no los anuncia.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Registration is offered only without claims and uses the five remembered fields as
            // entered.
            if (!hasClaims) {
                SectionCard("Registrar mi negocio") {
                    OutlinedTextField(
                        value = business, onValueChange = { business = it },
                        label = { Text("Nombre del negocio") }, modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = name, onValueChange = { name = it },
                        label = { Text("Tu nombre") }, modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = phone, onValueChange = { phone = it },
                        label = { Text("Tu WhatsApp (con indicativo, ej. +57300…)") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    // Uppercasing on every keystroke means the value sent is always uppercase,
                    // regardless of how it was typed.
                    OutlinedTextField(
                        value = referral,
                        onValueChange = { referral = it.uppercase() },
                        label = { Text("Código de afiliado (si te lo dio alguien)") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // The activation key is uppercased the same way and is sent together with the
                    // referral code in one register call.
                    OutlinedTextField(
                        value = key, onValueChange = { key = it.uppercase() },
                        label = { Text("Clave de activación (si ya la recibiste)") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Shares the `busy` flag with the verify button, and the label switches to a
                    // connecting text while the request is in flight.
                    Button(
                        onClick = {
                            busy = true
                            scope.launch {
                                message = null
                                // The request goes to the base URL saved at this moment. On
                                // success, the message is whatever acceptToken returns for
                                // the new entitlement.
                                message = app.license.register(business, name, phone, referral, key)
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) { Text(if (busy) "Conectando…" else "Registrar y activar") }
                    Text(
                        "Se envía: nombre del negocio, tu nombre, teléfono, código de afiliado o activación, " +
                            "un identificador anónimo de este teléfono, el modelo y la versión de la app. " +
                            "Nunca se envían tus pagos, montos ni notificaciones.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Any non-null message appears in its own card below the forms, whichever action
            // produced it.
            message?.let { SectionCard { Text(it) } }

            // The advanced panel appears only while the owner session reports itself unlocked.
            if (OwnerSession.isUnlocked()) {
                SectionCard("Avanzado (propietario)") {
                    // The input is trimmed on every edit, so leading or trailing spaces never
                    // reach the saved URL.
                    OutlinedTextField(
                        value = serverUrl, onValueChange = { serverUrl = it.trim() },
                        label = { Text("URL del servidor de licencias") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // Assigning `baseUrl` can throw. `runCatching` turns the exception's message
                    // into the on-screen message instead of crashing, and success shows a
                    // confirmation.
                    TextButton(
                        onClick = {
                            runCatching { app.license.baseUrl = serverUrl }
                                .onSuccess { message = "Servidor guardado." }
                                .onFailure { message = it.message }
                        },
                    ) {
                        ListItem(headlineContent = { Text("Guardar URL") },
                            leadingContent = { Icon(Icons.Filled.Save, null) })
                    }
                    // Shows a dash when there are no claims to take a license id from.
                    val ids = ent.claims?.licenseId ?: "—"
                    Text("Id de licencia: $ids", style = MaterialTheme.typography.bodySmall)
                    // Only the first eight characters of the device hash are displayed.
                    Text(
                        "Teléfono (id anónimo): ${app.license.deviceHash.take(8)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Reports whether the license layer flags the app signature as not matching.
                    Text(
                        "Firma de la app: " + if (app.license.tampered) "NO coincide" else "original",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Opens a WhatsApp chat with a prefilled activation request, adding a short license reference when
 * claims exist.
 */
fun openWhatsApp(ctx: Context, ent: Entitlement) {
    // Truncated to eight characters, so the message carries a short reference rather than the full
    // id.
    val id = ent.claims?.licenseId?.take(8)
    val msg = "Hola, quiero activar mi licencia de SuenaPlata" +
        (id?.let { " (licencia $it)" } ?: "") + "."
    // The text is URL-encoded as UTF-8 so spaces and accented letters survive in the query string
    // of the chat link.
    val uri = Uri.parse("https://wa.me/15555550100?text=" + URLEncoder.encode(msg, "UTF-8"))
    // NEW_TASK allows starting from a non-activity context. `runCatching` silently ignores any
    // failure to start, such as no app handling the link.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Días que faltan hasta [until], redondeando hacia arriba. */
fun daysLeft(until: Long?): Long? {
    // Propagates a missing deadline as null so callers can choose their own default.
    if (until == null) return null
    val now = System.currentTimeMillis()
    // Adding DAY minus one before integer division rounds up for future times. For example, 36
    // hours left gives (1.5 days + DAY - 1) / DAY = 2, and exactly 2 days gives 2. Kotlin division
    // truncates toward zero, so times less than a day in the past give 0, not -1.
    return ((until - now) + DAY - 1) / DAY
}

/**
 * Milliseconds in one day: 24 × 60 × 60 × 1000.
 */
private const val DAY = 86_400_000L
