package com.valdavio.alertapagos.ui

/**
 * Sesión del propietario con caducidad por inactividad.
 * Tras [unlock] la sesión dura 5 minutos; si no se usa, se cierra sola.
 * Cada interacción llama a [touch] para renovar el plazo mientras siga activa.
 */
object OwnerSession {
    private const val TIMEOUT = 5 * 60_000L
    private var unlockedAt = 0L

    /**
     * Zero unlockedAt leaves the session locked, since the difference exceeds TIMEOUT.
     */
    fun isUnlocked() = System.currentTimeMillis() - unlockedAt < TIMEOUT

    fun unlock() { unlockedAt = System.currentTimeMillis() }

    /**
     * Renews only a live session; an expired one needs unlock.
     */
    fun touch() { if (isUnlocked()) unlockedAt = System.currentTimeMillis() }

    fun lock() { unlockedAt = 0L }
}
