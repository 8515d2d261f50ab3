package com.valdavio.alertapagos.service

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Estado en memoria del servicio de escucha: si está conectado, cuándo vio la
 * última notificación y qué apps notificaron hace poco. Vive lo que vive el proceso.
 */
object ListenerState {

    /** Lo escribe BankNotificationListener al conectarse y desconectarse. */
    val connected = MutableStateFlow(false)

    private val _lastSeenAt = MutableStateFlow<Long?>(null)
    val lastSeenAt: StateFlow<Long?> = _lastSeenAt.asStateFlow()

    /** Paquete y hora de su última notificación; la más reciente primero, un paquete una vez. */
    private val _recentPackages = MutableStateFlow<List<Pair<String, Long>>>(emptyList())
    val recentPackages: StateFlow<List<Pair<String, Long>>> = _recentPackages.asStateFlow()

    private const val MAX_RECENT = 20

    /** ¿El usuario concedió el acceso a notificaciones a esta app? */
    fun isPermissionGranted(ctx: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)

    /** Anota una notificación vista (de cualquier app, autorizada o no). */
    fun onSeen(pkg: String, time: Long) {
        _lastSeenAt.value = time
        _recentPackages.update { list ->
            (listOf(pkg to time) + list.filter { it.first != pkg }).take(MAX_RECENT)
        }
    }
}
