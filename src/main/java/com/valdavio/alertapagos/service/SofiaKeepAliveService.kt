package com.valdavio.alertapagos.service

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.MainActivity
import com.valdavio.alertapagos.R

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Foreground service que mantiene el proceso de VALDAVIO con "estado de Sofía" permanente
 * para que ella pueda avisarte un pago aunque no tengas la app abierta.
 */
class SofiaKeepAliveService : Service() {

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as ValdavioApp
        val reason = intent?.getStringExtra(EXTRA_REASON)
        Log.i(TAG, "onStartCommand startId=$startId reason=$reason")

        // La licencia se evalúa también en cada arranque del service.
        app.license.maybeCheckAsync(app.appScope)

        // Promover a foreground siempre que el service arranque (incluido un START_STICKY
        // tras un reinicio del sistema).
        try {
            // This runs before the keepAlive check because a service started with
            // startForegroundService must call startForeground even if it stops right away. From
            // Android 14 a foreground type is required; 0 means no type on older versions.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(this),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                } else {
                    0
                },
            )
            // Si el keepAlive se apagó mientras este service arrancaba, no quedarse corriendo.
            if (!app.settings.current.keepAlive) {
                Log.i(TAG, "keepAlive desactivado: se detiene (startId=$startId)")
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
                // Not sticky, so the system won't restart a service that was switched off.
                return START_NOT_STICKY
            }
            _running.value = true
            Log.i(TAG, "startForeground OK (startId=$startId)")
        } catch (e: Exception) {
            // A failed promotion leaves nothing running, and the service doesn't ask to be
            // restarted.
            Log.w(TAG, "No se pudo pasar a primer plano", e)
            app.appScope.launch {
                app.log("SERVICIO", "No se pudo activar 'Sofía escuchando': ${e.javaClass.simpleName}")
            }
            stopSelf()
            return START_NOT_STICKY
        }
        // Reconectar el bind si se cayó (y todavía tenemos el permiso).
        if (ListenerState.isPermissionGranted(this) && !ListenerState.connected.value) {
            ListenerReconnect.ensureConnected(this)
        }
        // Fuerza la inicialización de la voz.
        app.voice
        app.appScope.launch {
            app.log("SERVICIO", "Sofía escuchando en segundo plano (${reason ?: "reinicio del sistema"})")
        }
        // Sticky restarts arrive with a null intent, so the reason is null and the log shows the
        // system-restart text.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        _running.value = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ValdavioServicio"
        private const val EXTRA_REASON = "reason"
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "sofia_estado"

        /**
         * This flag is process-wide and is set only by this service's lifecycle and
         * ensureForeground. If the process dies without onDestroy, it can be stale;
         * isForegroundNow checks the live state.
         */
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /**
         * Pide el arranque del service. Devuelve false si el keepAlive está apagado o si el
         * sistema rechazó el arranque.
         */
        fun start(context: Context, reason: String): Boolean {
            val app = context.applicationContext as ValdavioApp
            // Returns false without attempting a start, the same as a rejected start.
            if (!app.settings.current.keepAlive) return false
            return try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SofiaKeepAliveService::class.java)
                        .putExtra(EXTRA_REASON, reason),
                )
                true
            } catch (e: Exception) {
                Log.w(TAG, "Inicio no permitido ($reason): ${e.javaClass.simpleName}")
                false
            }
        }

        /**
         * ¿Hay un SofiaKeepAliveService en primer plano ahora? Se consulta la lista de
         * servicios en ejecución; ante cualquier error devuelve false.
         */
        @Suppress("DEPRECATION")
        fun isForegroundNow(context: Context): Boolean = runCatching {
            // The query is capped at 100 entries, and any failure, including a missing service, is
            // treated as not in the foreground.
            context.getSystemService(ActivityManager::class.java)
                .getRunningServices(100)
                .any {
                    it.service.className == SofiaKeepAliveService::class.java.name &&
                        it.foreground
                }
        }.getOrDefault(false)

        /**
         * Diagnostica en vivo (no el flag cacheado [running]), actualiza [running] y
         * reactiva el service si hace falta.
         */
        fun ensureForeground(context: Context, reason: String): Boolean {
            val fg = isForegroundNow(context)
            _running.value = fg
            if (fg) return true
            Log.i(TAG, "No está en primer plano: se reactiva ($reason)")
            return start(context, reason)
        }

        /**
         * Agenda un chequeo diferido con [ensureForeground], solo si el keepAlive sigue activo.
         */
        fun scheduleCheck(context: Context, delayMs: Long, reason: String) {
            val appContext = context.applicationContext
            // keepAlive is read when the callback runs, not when it is scheduled, so turning it
            // off during the delay cancels the check. The application context avoids holding the
            // caller.
            mainHandler.postDelayed({
                val app = appContext as ValdavioApp
                if (!app.settings.current.keepAlive) return@postDelayed
                ensureForeground(app, reason)
            }, delayMs)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SofiaKeepAliveService::class.java))
        }

        /**
         * Pide a Android que vuelva a vincular el listener de notificaciones.
         */
        fun requestListenerRebind(context: Context) = ListenerReconnect.requestRebind(context)

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            // The channel is created only once. Later edits to its settings here won't reach an
            // existing channel.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Estado de Sofía",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Aviso permanente y silencioso que mantiene a Sofía escuchando en segundo plano."
                    setShowBadge(false)
                    enableVibration(false)
                    setSound(null, null)
                },
            )
        }

        private fun buildNotification(context: Context): Notification {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Android 12+
            // requires an explicit mutability flag.
            val tap = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The assistant name is fixed when the notification is built, which happens only on
            // each start command.
            val name = (context.applicationContext as ValdavioApp)
                .settings.current.voiceGender.assistantName
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_sofia)
                .setContentTitle("$name está escuchando tus pagos")
                .setContentText("Te avisaré de los movimientos de tus apps bancarias.")
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(tap)
                .build()
        }
    }
}
