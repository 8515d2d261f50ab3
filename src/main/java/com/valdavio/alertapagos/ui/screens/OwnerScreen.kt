/*
 * Guards the owner settings behind a PIN and then shows the owner menu. RequireOwner asks
 * OwnerSession whether the owner is already unlocked. If not, it shows PinGate, which either
 * creates a first PIN or checks the stored one, with a lockout. A successful PIN calls
 * OwnerSession.unlock and then the onUnlocked callback, which flips RequireOwner into showing its
 * content. OwnerScreen builds the menu from OwnerItem cards, which navigate by route name or
 * launch export and deletion coroutines. Three boolean flags open its reset, delete and change-PIN
 * dialogs, and all three can set the shared feedback text.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.BuildConfigInfo
import com.valdavio.alertapagos.data.PinManager
import com.valdavio.alertapagos.ui.OwnerSession
import com.valdavio.alertapagos.ui.BigButton
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.rememberApp
import kotlinx.coroutines.launch

/** Permite la entrada solo si el propietario ingresó su PIN. */
@Composable
fun RequireOwner(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The initial value comes from OwnerSession only on first composition, because remember keeps
    // it afterwards. A later change in the session does not flip this flag while the composable
    // stays in composition.
    var unlocked by remember { mutableStateOf(OwnerSession.isUnlocked()) }
    if (unlocked) {
        // touch runs on every recomposition of the unlocked branch, not once per unlock.
        OwnerSession.touch()
        content()
    } else {
        // PinGate has already called OwnerSession.unlock before this callback runs. Setting the
        // flag only makes this composable recompose into the content branch.
        PinGate(title, onBack) { unlocked = true }
    }
}

/**
 * Shows one PIN field to enter an existing PIN, or two fields to create a PIN when none is stored
 * yet.
 */
@Composable
fun PinGate(title: String, onBack: () -> Unit, onUnlocked: () -> Unit) {
    val app = rememberApp()
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // This is recomputed on each recomposition from app.pin.hasPin, so the mode follows whatever
    // PIN the app holds now.
    val creating = !app.pin.hasPin

    ScreenScaffold(title, onBack) {
        Spacer(Modifier.height(24.dp))
        SectionCard(title = if (creating) "Crea tu PIN de propietario" else "Configuración protegida") {
            Text(
                if (creating) "Elige un PIN de 4 a 8 números." else "Ingresa tu PIN de propietario.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // Any edit clears the error message, so a stale message never stays beside new input.
            PinField("PIN", pin) { pin = it; error = null }
            if (creating) {
                Spacer(Modifier.height(8.dp))
                PinField("Repite el PIN", pin2) { pin2 = it; error = null }
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(12.dp))
            BigButton(
                text = if (creating) "Guardar PIN" else "Entrar",
                icon = Icons.Filled.LockOpen, modifier = Modifier.fillMaxWidth(),
            ) {
                if (creating) {
                    when {
                        // Format is checked before the two entries are compared. So "12" typed
                        // twice reports the length rule, while "1234" against "1235" reports the
                        // mismatch.
                        !PinManager.isValidFormat(pin) -> error = "El PIN debe tener de 4 a 8 números."
                        pin != pin2 -> error = "Los PIN no coinciden."
                        else -> { app.pin.setPin(pin); OwnerSession.unlock(); onUnlocked() }
                    }
                } else {
                    // The lockout is read before verify is called. While it is above zero, even a
                    // correct PIN is refused without being checked. For example, 30 remaining
                    // gives "Demasiados intentos. Espera 30 s."
                    val lock = app.pin.lockoutRemainingSec()
                    when {
                        lock > 0 -> error = "Demasiados intentos. Espera $lock s."
                        // On success the session is unlocked first, so RequireOwner sees it as
                        // unlocked on later compositions.
                        app.pin.verify(pin) -> { OwnerSession.unlock(); onUnlocked() }
                        else -> { pin = ""; error = "PIN incorrecto." }
                    }
                }
            }
        }
    }
}

/** Menú central del propietario. */
@Composable
fun OwnerScreen(onBack: () -> Unit, nav: (String) -> Unit) {
    // Every state below is remembered inside the gated content, so it only exists after the owner
    // is unlocked.
    RequireOwner("Configuración", onBack) {
        val app = rememberApp()
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        var confirmReset by remember { mutableStateOf(false) }
        var confirmDelete by remember { mutableStateOf(false) }
        var changePin by remember { mutableStateOf(false) }
        var feedback by remember { mutableStateOf<String?>(null) }

        // The lock action ends the owner session before leaving. Coming back then goes through the
        // PIN gate again.
        ScreenScaffold(
            "Configuración del propietario", onBack,
            actions = { IconButton(onClick = { OwnerSession.lock(); onBack() }) { Icon(Icons.Filled.Lock, null) } },
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each entry passes a route name to nav; only export, delete, change PIN and reset
                // stay on this screen.
                OwnerItem(Icons.Filled.VerifiedUser, "Licencia", "Estado, registro, código de activación y servidor") { nav("license") }
                OwnerItem(Icons.Filled.AccountBalance, "Aplicaciones bancarias", "Nequi, Bancolombia, Davivienda, Bold y otras apps") { nav("banks") }
                OwnerItem(Icons.Filled.Category, "Categorías de movimientos", "Qué se detecta y qué se anuncia") { nav("categories") }
                OwnerItem(Icons.Filled.RecordVoiceOver, "Voz y anuncios", "Activar, coro, volumen, breve/completo, horario silencioso, prueba de voz") { nav("voice") }
                OwnerItem(Icons.Filled.History, "Historial", "Ver todos los movimientos guardados") { nav("history") }
                OwnerItem(Icons.Filled.IosShare, "Exportar historial (CSV)", "Compartir el historial como texto CSV") {
                    // The export runs in this composition's coroutine scope, so it is cancelled if
                    // the screen leaves composition.
                    scope.launch { exportHistory(app, ctx) }
                }
                OwnerItem(Icons.Filled.DeleteSweep, "Borrar movimientos simulados", "Elimina solo las pruebas marcadas SIMULADO") { confirmDelete = true }
                OwnerItem(Icons.Filled.Password, "Cambiar PIN", "Actualiza el PIN de propietario") { changePin = true }
                OwnerItem(Icons.Filled.MonitorHeart, "Diagnóstico", "Estado técnico y simulador de notificaciones") { nav("diagnostics") }
                OwnerItem(Icons.Filled.RestartAlt, "Restablecer preferencias", "Vuelve a la configuración inicial (no borra historial ni PIN)") { confirmReset = true }
                // Reset, delete and PIN change all write this one message, so the last action's
                // text is the one shown. Nothing here clears it.
                feedback?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                Text(
                    "SuenaPlata · Estudio Norte · Versión ${BuildConfigInfo.VERSION} · Internet solo para la licencia; tus pagos no salen del teléfono",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(16.dp))
            }
        }

        // Each dialog is drawn only while its flag is true. Cancel, dismiss and confirm all set
        // the flag back to false.
        if (confirmReset) {
            AlertDialog(
                onDismissRequest = { confirmReset = false },
                title = { Text("¿Restablecer preferencias?") },
                text = { Text("Volverán a los valores iniciales. No se borran movimientos, PIN ni activación.") },
                confirmButton = {
                    TextButton(onClick = { app.settings.resetPreferences(); confirmReset = false; feedback = "Preferencias restablecidas." }) { Text("Restablecer") }
                },
                dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancelar") } },
            )
        }
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text("¿Borrar movimientos simulados?") },
                text = { Text("Solo se borran los marcados SIMULADO. Los movimientos reales no se tocan.") },
                confirmButton = {
                    TextButton(onClick = { scope.launch { deleteSimulatedMovements(app) }; confirmDelete = false; feedback = "Simulaciones borradas." }) { Text("Borrar") }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") } },
            )
        }
        // These fields are remembered inside the if block. Closing the dialog discards them, so
        // each opening starts with empty fields and no error.
        if (changePin) {
            var newPin by remember { mutableStateOf("") }
            var newPin2 by remember { mutableStateOf("") }
            var err by remember { mutableStateOf<String?>(null) }
            AlertDialog(
                onDismissRequest = { changePin = false },
                title = { Text("Cambiar PIN") },
                text = {
                    Column {
                        // Unlike PinGate, editing here does not clear err. It only changes on the
                        // next press of Guardar.
                        PinField("Nuevo PIN", newPin) { newPin = it }
                        Spacer(Modifier.height(8.dp))
                        PinField("Repite el PIN", newPin2) { newPin2 = it }
                        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        when {
                            // The same format and match rules as PIN creation apply. The current
                            // PIN is not asked for again, since the session is already unlocked.
                            !PinManager.isValidFormat(newPin) -> err = "De 4 a 8 números."
                            newPin != newPin2 -> err = "No coinciden."
                            else -> { app.pin.setPin(newPin); changePin = false; feedback = "PIN actualizado." }
                        }
                    }) { Text("Guardar") }
                },
                dismissButton = { TextButton(onClick = { changePin = false }) { Text("Cancelar") } },
            )
        }
    }
}

/**
 * Makes the whole card clickable, with the card and the list item using the same surface color.
 * The icon carries no content description.
 */
@Composable
fun OwnerItem(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    androidx.compose.material3.Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        ListItem(
            headlineContent = { Text(title, style = MaterialTheme.typography.titleMedium) },
            supportingContent = { Text(subtitle) },
            leadingContent = { Icon(icon, null, tint = MaterialTheme.colorScheme.primary) },
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
        )
    }
}
