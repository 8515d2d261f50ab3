package com.valdavio.alertapagos.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Batería y arranque automático: lee el estado que muestra la pantalla de
 * permisos y abre los ajustes del sistema (o del fabricante) correspondientes.
 */
object BatteryHelper {

    private const val TAG = "ValdavioBateria"

    /** Pantallas de "inicio automático" conocidas por fabricante, en orden de prueba. */
    private val autostartComponents = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    )

    /** true si la app está exenta de la optimización de batería (Doze). */
    fun isIgnoringOptimizations(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true

    /** true si el usuario restringió la actividad en segundo plano de la app (Android 9+). */
    fun isBackgroundRestricted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            ctx.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true

    private fun autostartIntent(ctx: Context): Intent? = autostartComponents
        .map { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        .firstOrNull { ctx.packageManager.resolveActivity(it, 0) != null }

    /** ¿Este teléfono tiene una pantalla de inicio automático que podamos abrir? */
    fun hasAutostartScreen(ctx: Context): Boolean = autostartIntent(ctx) != null

    /** Abre la pantalla de inicio automático del fabricante o, si no hay, los ajustes de la app. */
    fun openAutostart(ctx: Context) {
        val intent = autostartIntent(ctx)
        if (intent == null || !tryStart(ctx, intent)) openAppDetails(ctx)
    }

    /** Ajustes generales de la app (ahí están Batería › Sin restricciones). */
    fun openAppDetails(ctx: Context) {
        tryStart(
            ctx,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Pide al sistema quitar la optimización de batería (diálogo de Android). Si el
     * teléfono no lo ofrece, abre la lista de optimización y, en último caso, los
     * ajustes de la app.
     */
    fun requestIgnoreOptimizations(ctx: Context) {
        val request = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.fromParts("package", ctx.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (tryStart(ctx, request)) return
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (!tryStart(ctx, list)) openAppDetails(ctx)
    }

    private fun tryStart(ctx: Context, intent: Intent): Boolean = try {
        ctx.startActivity(intent)
        true
    } catch (e: Exception) {
        Log.w(TAG, "No se pudo abrir ${intent.action ?: intent.component}: ${e.javaClass.simpleName}")
        false
    }
}
