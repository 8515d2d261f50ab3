package com.valdavio.alertapagos.data

import android.content.Context
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PinManager(context: Context) {

    private val prefs = context.getSharedPreferences("valdavio_pin", Context.MODE_PRIVATE)

    val hasPin: Boolean
        get() = prefs.contains("hash")

    // acepta 4-8 dígitos; genera salt nuevo en cada llamada
    fun setPin(pin: String) {
        require(pin.length in 4..8 && pin.all { it.isDigit() })
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString("salt", toHex(salt))
            .putString("hash", hash(pin, salt))
            .putInt("fails", 0)
            .apply()
    }

    fun lockoutRemainingSec(now: Long = System.currentTimeMillis()): Long {
        val lockedUntil = prefs.getLong("locked_until", 0L)
        // Rounded up: 1500 ms left gives 2, and 900 ms left gives 1, so access reopens only once
        // the lockout has run out.
        return ((lockedUntil - now + 999) / 1000).coerceAtLeast(0L)
    }

    // retorna false si bloqueado o PIN incorrecto; al acertar borra intentos fallidos;
    // a los 5 fallos activa bloqueo de 60s y reinicia el contador
    fun verify(pin: String): Boolean {
        if (lockoutRemainingSec() > 0) return false
        // With no PIN stored, reject without counting a failure.
        val saltHex = prefs.getString("salt", null) ?: return false
        val ok = hash(pin, fromHex(saltHex)) == prefs.getString("hash", null)
        if (ok) {
            prefs.edit().putInt("fails", 0).apply()
            return ok
        }
        val fails = prefs.getInt("fails", 0) + 1
        val editor = prefs.edit().putInt("fails", fails)
        // The second putInt on the same editor replaces the first, so the stored count becomes 0.
        if (fails >= 5) editor.putLong("locked_until", System.currentTimeMillis() + 60_000).putInt("fails", 0)
        editor.apply()
        return ok
    }

    companion object {
        fun isValidFormat(pin: String): Boolean =
            pin.length in 4..8 && pin.all { it.isDigit() }

        // hash PBKDF2 con salt aleatorio por PIN
        private fun hash(pin: String, salt: ByteArray): String {
            val spec = PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)
            val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            return toHex(f.generateSecret(spec).encoded)
        }

        /**
         * Each byte becomes two lowercase hex characters, so the 16-byte salt takes 32; fromHex
         * reads them back in pairs.
         */
        private fun toHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun fromHex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
