package com.valdavio.alertapagos

import android.app.Application
import android.util.Log
import com.valdavio.alertapagos.data.AppDatabase
import com.valdavio.alertapagos.data.DiagnosticEntry
import com.valdavio.alertapagos.data.PinManager
import com.valdavio.alertapagos.data.SettingsRepository
import com.valdavio.alertapagos.license.LicenseManager
import com.valdavio.alertapagos.service.NotificationProcessor
import com.valdavio.alertapagos.service.SofiaKeepAliveService
import com.valdavio.alertapagos.voice.SofiaVoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Grafo de dependencias simple (sin framework DI).
 * Todo lo perezoso: nada se construye hasta que el servicio o la UI lo piden.
 */
class ValdavioApp : Application() {

    // Scope para corrutinas que sobreviven a la vida de una pantalla.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kotlin's default lazy is synchronized, so the service and the UI touching these first share
     * one instance.
     */
    val db: AppDatabase by lazy { AppDatabase.create(this) }
    val settings: SettingsRepository by lazy { SettingsRepository(this) }
    val pin: PinManager by lazy { PinManager(this) }
    val voice: SofiaVoice by lazy {
        // Gender is passed as a lambda, so it is read from the current settings whenever invoked.
        SofiaVoice(this) { settings.current.voiceGender }.apply { init() }
    }
    val license: LicenseManager by lazy { LicenseManager(this, settings, ::log) }
    val processor: NotificationProcessor by lazy {
        // The license lambdas delay building LicenseManager until the processor first asks about
        // entitlement.
        NotificationProcessor(
            db, settings, voice, ::log,
            licenseAllowed = { license.isEntitledNow() },
            licenseState = { license.refresh().state },
        )
    }

    /** Registro diagnóstico: se escribe en logcat y en la base de datos. */
    suspend fun log(tag: String, message: String) {
        // Logcat is written before the database, so the line survives a failing insert or trim.
        Log.i("Valdavio", "[$tag] $message")
        try {
            db.diagnostics().insert(
                DiagnosticEntry(at = System.currentTimeMillis(), tag = tag, message = message)
            )
            db.diagnostics().trim()
        } catch (_: Throwable) { /* el diagnóstico nunca debe romper */ }
    }

    override fun onCreate() {
        super.onCreate()
        // Pre-crear el motor TTS y el canal del servicio para que estén listos.
        voice
        SofiaKeepAliveService.ensureChannel(this)
    }
}
