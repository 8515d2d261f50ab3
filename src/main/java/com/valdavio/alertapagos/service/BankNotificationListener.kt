/*
 * Receives posted notifications from the system and drops three kinds: the app's own, group
 * summaries or ongoing ones, and those from packages the processor does not authorize. For each
 * remaining notification it copies the title and text fields into a RawNotification and hands it
 * to the processor on the app scope's IO dispatcher. A partial wake lock capped at 60 seconds is
 * held during processing and released in finally. Connection state is mirrored into
 * ListenerState.connected, and a disconnect triggers a rebind request.
 */
package com.valdavio.alertapagos.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.model.RawNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Lee las notificaciones bancarias y las pasa al procesador. */
class BankNotificationListener : NotificationListenerService() {

    /**
     * The cast assumes the Application subclass is ValdavioApp; otherwise every callback using app
     * throws.
     */
    private val app get() = application as ValdavioApp

    override fun onListenerConnected() {
        ListenerState.connected.value = true
        // Arranca la capa de voz al iniciar el servicio.
        app.voice
        // Pone el servicio en primer plano al reconectar, si está activado mantenerlo vivo.
        if (app.settings.current.keepAlive) {
            // Only when keepAlive is enabled does reconnection promote the keep-alive service and
            // schedule a follow-up check 3000 ms later.
            SofiaKeepAliveService.ensureForeground(this, "servicio de notificaciones conectado")
            SofiaKeepAliveService.scheduleCheck(this, 3_000, "comprobación tras reconectar")
        }
        app.appScope.launch { app.log("SERVICIO", "Servicio de notificaciones conectado") }
    }

    override fun onListenerDisconnected() {
        ListenerState.connected.value = false
        app.appScope.launch { app.log("SERVICIO", "Servicio desconectado: se solicita reconexión") }
        // Pide al sistema que vuelva a enlazar el servicio.
        try {
            // Any failure here is swallowed, leaving connected false with no retry from this
            // method.
            requestRebind(ComponentName(this, BankNotificationListener::class.java))
        } catch (_: Throwable) {}
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return              // ignora las propias
        val n = sbn.notification ?: return
        // Recorded before the summary, ongoing and authorization filters, so ListenerState sees
        // every foreign notification, even ones never processed.
        ListenerState.onSeen(sbn.packageName, sbn.postTime)
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) return
        if (!app.processor.isAuthorizedPackage(sbn.packageName)) return
        // Reached only for authorized packages, so license checks are triggered by bank
        // notifications alone.
        app.license.maybeCheckAsync(app.appScope)

        // Copia los datos de la notificación antes de pasar a segundo plano.
        val extras = n.extras ?: Bundle()
        val pkg = sbn.packageName
        // Falls back to the big-content title when the normal title is absent.
        val title = (extras.getCharSequence(Notification.EXTRA_TITLE)
            ?: extras.getCharSequence(Notification.EXTRA_TITLE_BIG))?.toString()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // Prefers expanded text, else joins inbox lines with newlines (["a","b"] gives "a\nb");
        // blank results become null.
        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?.takeIf { it.isNotBlank() }
            ?: extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                ?.joinToString("\n")
                ?.takeIf { it.isNotBlank() }
        val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
            ?.takeIf { it.isNotBlank() }

        val raw = RawNotification(
            packageName = pkg,
            title = title,
            text = text,
            bigText = bigText,
            postedAt = sbn.postTime,
            notificationKey = sbn.key,
            whenTime = n.`when`,
            subText = subText
        )

        Log.i(
            "ValdavioDeteccion",
            "Notificación de $pkg recibida ${System.currentTimeMillis() - sbn.postTime} ms " +
                "después de publicada (servicio en primer plano: ${SofiaKeepAliveService.running.value})"
        )

        // Mantiene la CPU despierta mientras se procesa en segundo plano (máx. 60 s).
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Valdavio:procesar")
        // Each notification gets its own non-counted lock, so one release fully frees it.
        wakeLock.setReferenceCounted(false)
        wakeLock.acquire(60_000L)
        app.appScope.launch(Dispatchers.IO) {
            try {
                // simulated = false marks this as a real notification, not a test injection.
                app.processor.process(raw, simulated = false)
            } catch (e: Exception) {
                Log.e("ValdavioDeteccion", "Error procesando", e)
                app.log("ERROR", "Error procesando: ${e.message}")
            } finally {
                // Skips release when the 60-second timeout has already dropped the lock.
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
            }
        }
    }
}
