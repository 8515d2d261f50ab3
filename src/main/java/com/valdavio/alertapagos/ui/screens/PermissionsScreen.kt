/*
 * Builds the permissions status screen, which shows whether notification access, the keep-alive
 * service, permission to post notifications, battery restrictions, autostart and the
 * text-to-speech voice are ready, and offers buttons that open the matching system screens. Values
 * that Android can be asked about are read into remembered state when the screen is first
 * composed, and refresh() reads them again on every resume, because the user changes them in
 * Settings and then comes back. Values that change on their own arrive through collected flows:
 * the app settings, whether the service is running, whether the listener is connected, and the
 * voice status. Android cannot be asked whether autostart is on, so that row relies only on a flag
 * the user sets, which is saved in shared preferences.
 */
package com.valdavio.alertapagos.ui.screens

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.valdavio.alertapagos.service.BankNotificationListener
import com.valdavio.alertapagos.service.BatteryHelper
import com.valdavio.alertapagos.service.ListenerState
import com.valdavio.alertapagos.service.SofiaKeepAliveService
import com.valdavio.alertapagos.ui.BigButton
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.StatusRow
import com.valdavio.alertapagos.ui.rememberApp

@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = rememberApp()
    // Each of these remembered states holds the value read at first composition. It changes only
    // through refresh() or, for the notification permission, through the launcher callback.
    val granted = remember { mutableStateOf(ListenerState.isPermissionGranted(ctx)) }
    val ignoringOpt = remember { mutableStateOf(BatteryHelper.isIgnoringOptimizations(ctx)) }
    val restricted = remember { mutableStateOf(BatteryHelper.isBackgroundRestricted(ctx)) }
    val settings by app.settings.settings.collectAsState()

    val serviceRunning by SofiaKeepAliveService.running.collectAsState()
    // This is read once and never refreshed, because whether the phone has a vendor autostart
    // screen does not change while the screen is open.
    val hasAutostart = remember { BatteryHelper.hasAutostartScreen(ctx) }
    val prefs = remember { ctx.getSharedPreferences("valdavio_flags", Context.MODE_PRIVATE) }
    // The system gives no way to read the autostart state. This flag only records what the user
    // says and is kept in the "valdavio_flags" preferences.
    val done = remember { mutableStateOf(prefs.getBoolean("autostart_done", false)) }
    val notificationsGranted = remember { mutableStateOf(isPostNotificationsOk(ctx)) }
    // The callback ignores the boolean the contract passes in and asks the system again, so the
    // row matches the real permission. It then starts the keep-alive service whether or not the
    // user granted the permission.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { notificationsGranted.value = isPostNotificationsOk(ctx)
        SofiaKeepAliveService.start(ctx, "permiso de notificaciones") }
    // This is the media volume as a percentage, and the voice section compares it with 40.
    val volume = remember { mutableIntStateOf(app.voice.mediaVolumePercent()) }

    // refresh() does not touch hasAutostart or done, since neither can be read from the system
    // again.
    fun refresh() {
        granted.value = ListenerState.isPermissionGranted(ctx)
        ignoringOpt.value = BatteryHelper.isIgnoringOptimizations(ctx)
        restricted.value = BatteryHelper.isBackgroundRestricted(ctx)
        volume.intValue = app.voice.mediaVolumePercent()
        notificationsGranted.value = isPostNotificationsOk(ctx)
    }

    // ON_RESUME also fires when the user returns from any Settings screen opened from here, so the
    // rows catch up without a manual reload.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh() }

    val connected by ListenerState.connected.collectAsState()
    val tts by app.voice.status.collectAsState()

    ScreenScaffold("Estado de permisos", onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard("1. Acceso a notificaciones (obligatorio)") {
                StatusRow(
                    "Permiso", granted.value,
                    if (granted.value) "Concedido" else "No concedido",
                )
                // The row counts as good only when the permission is granted and the listener is
                // connected, but its text depends on connected alone. So a revoked permission with
                // a connection still in place shows "Conectado" in the not-good state.
                StatusRow(
                    "Servicio", granted.value && connected,
                    if (connected) "Conectado" else "Desconectado",
                )
                Text(
                    "En Ajustes busca \"SuenaPlata\" y activa el interruptor. Android mostrará una advertencia: es normal, la app solo lee las apps bancarias que tú elijas.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                BigButton(
                    if (granted.value) "Revisar en Ajustes" else "Conceder acceso",
                    Icons.Filled.NotificationsActive,
                    Modifier.fillMaxWidth(),
                ) { openNotificationListenerSettings(ctx) }
            }

            SectionCard("2. Mejorar velocidad (avisos al instante con la app cerrada)") {
                Text(
                    "Completa estos puntos para que Sofía avise en segundos aunque la app esté cerrada y la pantalla apagada.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                StatusRow(
                    "Sofía escuchando en segundo plano", serviceRunning,
                    if (serviceRunning) "Activo (aviso permanente silencioso)" else "Inactivo",
                )
                // Changing the switch saves keepAlive first and then starts or stops the service
                // at once, without waiting for the saved setting to come back through the flow.
                SwitchRow(
                    title = "Mantener a Sofía activa (recomendado)",
                    checked = settings.keepAlive,
                    onCheckedChange = {
                        app.settings.update { s -> s.copy(keepAlive = it) }
                        if (it) SofiaKeepAliveService.start(ctx, "activado por el propietario")
                        else SofiaKeepAliveService.stop(ctx)
                    },
                )

                // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions
                // isPostNotificationsOk always returns true, so the row and its button are left
                // out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    StatusRow(
                        "Permiso para mostrar notificaciones", notificationsGranted.value,
                        if (notificationsGranted.value) "Concedido"
                        else "No concedido: el aviso \"Sofía escuchando\" no se verá",
                    )
                    // The request button appears only while the permission is missing. After the
                    // user grants it, the launcher callback updates the state and the button goes
                    // away.
                    if (!notificationsGranted.value) {
                        TextButton(onClick = {
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }) { Text("Conceder permiso de notificaciones") }
                    }
                }

                // This check is reversed: the row is good when restricted is false. For example,
                // restricted = true shows the warning text in the not-good state.
                StatusRow(
                    "Batería no restringida", !restricted.value,
                    if (restricted.value)
                        "RESTRINGIDA: Android apaga a Sofía en segundo plano. Abre los ajustes de la app › Batería › Sin restricciones"
                    else "Correcto",
                )
                StatusRow(
                    "Sin optimización de batería", ignoringOpt.value,
                    if (ignoringOpt.value) "Sí" else "Android puede dormir la app",
                )
                // The hint depends only on Build.MANUFACTURER, not on anything read at runtime.
                Text(
                    manufacturerHint(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Once the system dialog closes, the new exemption shows up through the ON_RESUME
                // refresh.
                BigButton(
                    "Quitar optimización de batería",
                    Icons.Filled.BatteryChargingFull,
                    Modifier.fillMaxWidth(),
                ) { BatteryHelper.requestIgnoreOptimizations(ctx) }

                Spacer(Modifier.height(8.dp))
                // The label names the manufacturer only when a vendor autostart screen exists.
                // Either way the click goes to BatteryHelper.openAutostart.
                BigButton(
                    if (hasAutostart)
                        "Inicio automático (${Build.MANUFACTURER})"
                    else "Ajustes de la app (batería)",
                    Icons.Filled.RestartAlt,
                    Modifier.fillMaxWidth(),
                    false,
                ) { BatteryHelper.openAutostart(ctx) }
                // When the big button leads to the vendor autostart screen, this link is the only
                // way left on the screen to reach the app's general details page.
                if (hasAutostart) {
                    TextButton(onClick = { BatteryHelper.openAppDetails(ctx) }) {
                        Text("Abrir ajustes generales de SuenaPlata")
                    }
                }

                // Autostart can't be checked, so the status row just echoes the switch below it.
                if (hasAutostart) {
                    StatusRow(
                        "Inicio automático", done.value,
                        if (done.value) "Marcado como activado por ti"
                        else "Android no permite comprobarlo: actívalo y marca la casilla",
                    )
                    // The switch updates the state and saves the flag in the same click, so the
                    // choice survives leaving and reopening the screen. apply() writes the change
                    // in the background.
                    SwitchRow(
                        title = "Ya activé el inicio automático",
                        checked = done.value,
                        onCheckedChange = {
                            done.value = it
                            prefs.edit().putBoolean("autostart_done", it).apply()
                        },
                    )
                }
            }

            SectionCard("3. Voz") {
                // The detail is the engine state, followed by the locale in parentheses when one
                // is known. For example, a locale of es_ES gives "<state> (es_ES)", and a null
                // locale gives just the state.
                StatusRow(
                    "Voz del teléfono para importes", tts.ready,
                    tts.state + (tts.locale?.let { " ($it)" } ?: ""),
                )
                // The row is good at 40 % or more. For example, 35 shows "35 %" as not good and 40
                // shows it as good.
                StatusRow("Volumen multimedia", volume.intValue >= 40, "${volume.intValue} %")
                if (!tts.ready) {
                    TextButton(onClick = {
                        runCatching {
                            // runCatching swallows the failure when no installed app handles the
                            // install-voice-data action, so the click then does nothing.
                            ctx.startActivity(Intent("android.speech.tts.engine.INSTALL_TTS_DATA"))
                        }
                    }) { Text("Instalar/elegir motor de voz") }
                }
            }
        }
    }
}

/**
 * Below API 33 this returns true without checking anything. For example, API 31 gives true. From
 * API 33 it depends on the POST_NOTIFICATIONS grant.
 */
private fun isPostNotificationsOk(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

/**
 * The method opens the system page for notification-listener access. It tries the most specific
 * page it can and falls back to the general list.
 */
private fun openNotificationListenerSettings(ctx: Context) {
    // From API 30 the detail page can point straight at this app's listener. It is named by the
    // flattened package/class string of BankNotificationListener.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(
            Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
            ComponentName(ctx, BankNotificationListener::class.java).flattenToString(),
        )
    } else {
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
    }
    // If the detail page can't be started, the general list of notification listeners is opened
    // instead. That second startActivity is not wrapped, so a failure there is thrown.
    runCatching { ctx.startActivity(intent) }.onFailure {
        ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }
}

/** Pasos concretos por fabricante para que Android no mate el servicio. */
fun manufacturerHint(): String = when (Build.MANUFACTURER.lowercase()) {
    "xiaomi", "redmi", "poco" ->
        "Xiaomi/Redmi/POCO: 1) Quitar optimización de batería. 2) Inicio automático: actívalo. 3) Ajustes › Apps › SuenaPlata › Ahorro de batería › Sin restricciones. 4) En Recientes, mantén presionada la app y toca el candado."
    "samsung" ->
        "Samsung: Ajustes › Aplicaciones › SuenaPlata › Batería › Sin restricciones. Quítala de \"Apps en suspensión\" y \"Suspensión profunda\"."
    "huawei", "honor" ->
        "Huawei/Honor: Ajustes › Batería › Inicio de aplicaciones › SuenaPlata › Gestionar manualmente (activa las 3 opciones)."
    "oppo", "realme", "oneplus" ->
        "Oppo/Realme/OnePlus: Ajustes › Batería › SuenaPlata › Permitir actividad en segundo plano + Inicio automático. Bloquea la app en Recientes con el candado."
    "vivo" ->
        "Vivo: Ajustes › Batería › Consumo en segundo plano alto › permitir SuenaPlata, y activa Inicio automático."
    "motorola" ->
        "Motorola: Ajustes › Apps › SuenaPlata › Batería › Sin restricciones."
    "infinix", "tecno", "itel", "transsion" ->
        "Infinix/Tecno/itel (XOS): 1) Quitar optimización de batería. 2) Phone Master › Gestor de inicio automático (o Ajustes › Apps › Inicio automático): activa SuenaPlata. 3) Ajustes › Apps › SuenaPlata › Batería › Sin restricciones. 4) En Recientes, baja la tarjeta de la app (o mantenla presionada) y toca el candado."
    else ->
        "Pon la app en \"Sin restricciones\" de batería para que Android no la duerma."
}
