package com.valdavio.alertapagos.service

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.util.Log

/**
 * Pide a Android que vuelva a vincular [BankNotificationListener] cuando el
 * servicio de escucha se cayó (el permiso sigue concedido pero no hay conexión).
 */
object ListenerReconnect {

    private const val TAG = "ValdavioServicio"

    private fun component(ctx: Context) = ComponentName(ctx, BankNotificationListener::class.java)

    /** Solicita el rebind; devuelve false si el sistema lo rechazó. */
    fun requestRebind(ctx: Context): Boolean = try {
        NotificationListenerService.requestRebind(component(ctx))
        true
    } catch (e: Exception) {
        Log.w(TAG, "requestRebind rechazado: ${e.javaClass.simpleName}")
        false
    }

    /** Intento suave: rebind; si el sistema lo rechaza, reinicio del componente. */
    fun ensureConnected(ctx: Context) {
        if (!requestRebind(ctx)) forceReconnect(ctx)
    }

    /**
     * Reinicio completo: apaga y enciende el componente del listener (Android
     * lo desvincula y lo vuelve a ver) y luego pide el rebind.
     */
    fun forceReconnect(ctx: Context) {
        val pm = ctx.packageManager
        val cn = component(ctx)
        try {
            pm.setComponentEnabledSetting(
                cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP,
            )
            pm.setComponentEnabledSetting(
                cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP,
            )
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo reiniciar el listener: ${e.javaClass.simpleName}")
        }
        requestRebind(ctx)
    }
}
