/*
 * Keeps this device's license status: it derives hashed device identities, keeps the server-issued
 * token and local time anchors in private preferences, and publishes the resulting Entitlement
 * through a StateFlow. register and check build a JSON body and send it with post. A 200 response
 * goes to acceptToken, which verifies the token's signature and device hash before storing it and
 * calling refresh. Other responses go to fail, which saves and logs a user-facing message. refresh
 * is the single point that recomputes state through EntitlementPolicy.evaluate. check calls are
 * serialised by a mutex, and maybeCheckAsync throttles them by the time of the last attempt.
 */
package com.valdavio.alertapagos.license

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.valdavio.alertapagos.data.SettingsRepository
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.PublicKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Estado de licencia en el dispositivo: identidad (aid/dh), anclas locales,
 * token verificado, y llamadas de check/registro al servidor.
 */
class LicenseManager(
    private val context: Context,
    private val settings: SettingsRepository,
    private val log: suspend (code: String, detail: String) -> Unit,
) {
    /**
     * All persisted license state lives in this one private file: server URL, token, license id,
     * trial anchor, high-water clock, last attempt and last error.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("valdavio_license", Context.MODE_PRIVATE)

    /**
     * Built on first use; storedClaims and acceptToken only accept a token when
     * LicenseToken.verify returns claims for this key.
     */
    private val publicKey: PublicKey by lazy {
        LicenseToken.publicKey("MFkwEwPQOkPGum3XLNUMGxBSvx7NFUnMLrJTLjNXEiTVOsSteEzZdDObuSp8s6Eh9SD9CIPHl7KyMv6NKYZnm59Z3DIuERYwsJrwRLsvNIOxd4M5CgKb7dui+H==")
    }

    // ── Identidad ──────────────────────────────────────────────────────────

    val androidIdHash: String by lazy {
        // The prefix makes this hash differ from deviceHash even though both include the Android
        // ID; devices with no Android ID all get the same value here, because androidId then
        // returns an empty string.
        sha256Hex("valdavio-aid|" + androidId())
    }

    val deviceHash: String by lazy {
        // Being lazy, this is fixed per instance, so a later change to settings.deviceId is not
        // seen until a new manager is built; acceptToken rejects tokens whose claims name any
        // other hash.
        sha256Hex("valdavio-dev|" + androidId() + "|" + settings.deviceId)
    }

    /** Huella del certificado de firma del APK propio. */
    val certSha256: String? by lazy {
        // Any exception ends in null, and tampered treats a null fingerprint as not tampered.
        try {
            @Suppress("DEPRECATION")
            val pm = context.packageManager
            // API 28 and later read SigningInfo; older releases fall back to the deprecated
            // signatures array.
            val sig: ByteArray? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val s = pi.signingInfo
                // With several signers the current APK signers are used, otherwise the signing
                // history; only the first entry is hashed below.
                val certs = if (s?.hasMultipleSigners() == true) s.apkContentsSigners
                else s?.signingCertificateHistory
                certs?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val pi = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                pi.signatures?.firstOrNull()?.toByteArray()
            }
            // With no certificate, sig is null and the lazy block returns null directly; otherwise
            // the first certificate's bytes become lowercase SHA-256 hex.
            MessageDigest.getInstance("SHA-256").digest(sig ?: return@lazy null).let { hex(it) }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Falls back to an empty string when the system returns null, so the identity hashes are still
     * computed.
     */
    private fun androidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** Marca de integridad simple: solo útil cuando el build incluye fingerprint. */
    val tampered: Boolean
        get() = "31bd90909fbec2a4906679acd624a54f5f7a5d87c8bf3790872a4f24424d7956".isNotBlank() &&
            certSha256 != null &&
            !certSha256.equals("31bd90909fbec2a4906679acd624a54f5f7a5d87c8bf3790872a4f24424d7956", ignoreCase = true)

    // ── URL del servidor ───────────────────────────────────────────────────

    var baseUrl: String
        get() = prefs.getString("base_url", null) ?: "https://licencias.example"
        set(v) {
            // Trailing slashes are stripped because post appends paths that already begin with a
            // slash.
            val clean = v.trim().trimEnd('/')
            require(clean.startsWith("https://") && clean.length > 12) { "La dirección debe empezar por https://" }
            prefs.edit().putString("base_url", clean).apply()
        }

    // ── Estado ─────────────────────────────────────────────────────────────

    /** Ancla local de primer uso; se guarda la primera vez que no existe. */
    val localTrialStart: Long = prefs.getLong("local_trial_start", 0L).takeIf { it > 0L }
        ?: System.currentTimeMillis().also { prefs.edit().putLong("local_trial_start", it).apply() }

    /**
     * Only acceptToken writes this; 0 means no verified token has been stored yet.
     */
    val lastCheckOkAt: Long get() = prefs.getLong("last_check_ok", 0L)
    /**
     * Set by fail and removed by acceptToken, so it holds the latest failure message until the
     * next success.
     */
    val lastError: String? get() = prefs.getString("last_error", null)

    /**
     * The token is re-verified on every read, so compute never uses stored claims that skip the
     * signature check; no stored token gives null.
     */
    private val storedClaims: LicenseClaims?
        get() = prefs.getString("token", null)?.let { LicenseToken.verify(it, publicKey) }

    /**
     * Computed during construction, which relies on prefs and localTrialStart being declared
     * above; moving this line up would run compute before localTrialStart is set.
     */
    private val _state = MutableStateFlow(compute())
    val state: StateFlow<Entitlement> = _state.asStateFlow()

    /**
     * Reads the clock and advances the high-water mark, then passes both times to
     * EntitlementPolicy.evaluate, together with the trial anchor, verified claims, device hash and
     * tamper flag.
     */
    private fun compute(): Entitlement {
        val now = System.currentTimeMillis()
        // highWater is never below the stored value, so setting the clock back still gives the
        // policy the latest time seen.
        val highWater = maxOf(prefs.getLong("high_water", 0L), now).also {
            // Saves only when the value passes the stored one by more than a minute: with
            // 1,000,000 stored, a time of 1,030,000 is used but not saved, while 1,070,000 is
            // saved.
            if (it > prefs.getLong("high_water", 0L) + 60_000) {
                prefs.edit().putLong("high_water", it).apply()
            }
        }
        return EntitlementPolicy.evaluate(
            now,
            highWater,
            localTrialStart,
            storedClaims,
            deviceHash,
            tampered,
        )
    }

    /** Recalcula y publica el estado (llámese tras cualquier cambio relevante). */
    fun refresh(): Entitlement = compute().also { _state.value = it }

    /**
     * Recomputes instead of reading state.value, so it also advances the high-water mark and
     * republishes the state.
     */
    fun isEntitledNow(): Boolean = refresh().allowed

    // ── Comprobación online ────────────────────────────────────────────────

    private val checkLock = Mutex()

    /**
     * Starts a background check and returns at once; it does nothing until registration has stored
     * a license_id.
     */
    fun maybeCheckAsync(scope: CoroutineScope, force: Boolean = false) {
        if (prefs.getString("license_id", null) == null) return // aún no se registra
        val now = System.currentTimeMillis()
        val lastAttempt = prefs.getLong("last_attempt", 0L)
        // When allowed, checks run at most daily, otherwise every 15 minutes; ten minutes after an
        // attempt it returns early unless force is set.
        val interval = if (_state.value.allowed) 24L * 3600_000L else 15L * 60_000L
        if (!force && now - lastAttempt < interval) return
        // The attempt time is saved before launching, so the throttle applies even if the check
        // later fails.
        prefs.edit().putLong("last_attempt", now).apply()
        // Exceptions are swallowed; results reach the UI only through state, lastError and the
        // log.
        scope.launch(Dispatchers.IO) { runCatching { check() } }
    }

    /** Re-verifica contra el servidor. Devuelve el mensaje de estado a mostrar. */
    suspend fun check(): String {
        // With no license_id this returns the prompt text without taking the lock or using the
        // network.
        val lid = prefs.getString("license_id", null) ?: return "Primero registra el negocio."
        // The mutex makes concurrent checks run one after another, so their preference writes do
        // not interleave.
        return checkLock.withLock {
            val body = JSONObject()
                .put("lid", lid)
                .put("dh", deviceHash)
                .put("aid", androidIdHash)
                .put("appVersion", "1.1.3")
                .put("cert", certSha256 ?: "")
                .put("model", model())
            // A code of -1 means no HTTP response arrived; json is null whenever the body was not
            // valid JSON.
            val (code, json) = post("/api/v1/check", body)
            when (code) {
                200 -> acceptToken(json) ?: "Respuesta del servidor no válida."
                // Only this error string clears the token and license id, which also stops
                // maybeCheckAsync until the device registers again; any other 404 keeps the token
                // and goes to fail.
                404 -> if (json?.optString("error") == "licencia_no_encontrada") {
                    prefs.edit().remove("token").remove("license_id").apply()
                    refresh()
                    log("LICENCIA", "El servidor no reconoce esta licencia en este teléfono")
                    "Esta licencia ya no está asignada a este teléfono."
                } else fail(code, json)
                else -> fail(code, json)
            }
        }
    }

    /**
     * Sends the identity hashes, the trimmed form fields and the local trial anchor; unlike check,
     * it takes no lock and needs no license_id.
     */
    suspend fun register(
        business: String,
        name: String,
        phone: String,
        affiliateCode: String,
        activationCode: String,
    ): String {
        val body = JSONObject()
            .put("dh", deviceHash)
            .put("aid", androidIdHash)
            .put("business", business.trim())
            .put("name", name.trim())
            .put("phone", phone.trim())
            .put("affiliateCode", affiliateCode.trim())
            .put("activationCode", activationCode.trim())
            .put("localTrialStart", localTrialStart)
            .put("appVersion", "1.1.3")
            .put("cert", certSha256 ?: "")
            .put("model", model())
        val (code, json) = post("/api/v1/register", body)
        return when (code) {
            // A 200 with an unverifiable or foreign token returns the invalid-response text
            // without calling fail, so last_error is left unchanged.
            200 -> acceptToken(json) ?: "Respuesta del servidor no válida."
            else -> fail(code, json)
        }
    }

    /**
     * Returns null and stores nothing when the token is missing, fails verification or names
     * another device; callers turn null into their own message.
     */
    private suspend fun acceptToken(json: JSONObject?): String? {
        val token = json?.optString("token").orEmpty()
        val claims = LicenseToken.verify(token, publicKey) ?: return null
        if (claims.deviceHash != deviceHash) return null // token de otro dispositivo
        // Token, license id and success time are written in one edit, and the previous error is
        // cleared.
        prefs.edit()
            .putString("token", token)
            .putString("license_id", claims.licenseId)
            .putLong("last_check_ok", System.currentTimeMillis())
            .remove("last_error")
            .apply()
        // Recomputes after the write, so the message reflects the new claims combined with the
        // local anchors.
        val st = refresh()
        log("LICENCIA", "Verificada: ${st.state.label}")
        // Only four states have their own wording; any other state shows its label.
        return when (st.state) {
            LicenseState.ACTIVE -> "Licencia activa."
            LicenseState.TRIAL -> "Prueba gratis activada."
            LicenseState.EXPIRED -> "La licencia está vencida. Escríbenos para renovarla."
            LicenseState.SUSPENDED -> "La licencia está suspendida. Escríbenos por WhatsApp."
            else -> st.state.label
        }
    }

    /**
     * Turns the status code and the server's error string into one message, saves it as
     * last_error, logs it and returns it.
     */
    private suspend fun fail(code: Int, json: JSONObject?): String {
        val err = json?.optString("error").orEmpty()
        // Unknown cases fall back to generic text: a 500 with error x reads "No se pudo verificar
        // (código 500: x)."
        val msg = when {
            // Checked first, so a connection failure always gets this message whatever else is
            // set.
            code == -1 -> "Sin conexión con el servidor de licencias. Revisa el Internet e intenta de nuevo."
            err == "codigo_invalido" -> "Código de activación no válido."
            err == "codigo_ya_usado" -> "Ese código ya se usó en otro teléfono."
            err == "faltan_datos" -> "Escribe el nombre del negocio y un teléfono válido."
            err == "app_modificada" -> "Esta copia de la app no es la original."
            err == "demasiados_intentos" -> "Demasiados intentos. Espera un rato."
            else -> "No se pudo verificar (código $code${if (err.isNotEmpty()) ": $err" else ""})."
        }
        prefs.edit().putString("last_error", msg).apply()
        log("LICENCIA", msg)
        return msg
    }

    // ── HTTP (HttpURLConnection, solo HTTPS) ───────────────────────────────

    private suspend fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> =
        withContext(Dispatchers.IO) {
            try {
                val url = URL(baseUrl + path)
                // A URL that does not use https fails here, lands in the outer catch and is
                // reported as -1, like a network failure.
                require(url.protocol == "https") { "solo https" }
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Connecting and reading each time out after 15 seconds, which also yields -1.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doOutput = true
                    setRequestProperty("content-type", "application/json")
                }
                try {
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    // Cualquier respuesta HTTP (incluidos 4xx/5xx con JSON propio)
                    // es una respuesta válida del servidor, no un fallo de red.
                    val code = conn.responseCode
                    // Error statuses are read from errorStream, so the server's JSON error field
                    // still reaches fail; a null stream gives empty text.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    // Empty or non-JSON text becomes null, while the status code is kept.
                    val json = try {
                        JSONObject(text)
                    } catch (_: Throwable) {
                        null
                    }
                    code to json
                } finally {
                    // Disconnects whether reading succeeded or threw.
                    conn.disconnect()
                }
            } catch (_: Throwable) {
                -1 to null // cualquier fallo de conexión
            }
        }

    /**
     * Limited to 60 characters before being sent as the model field.
     */
    private fun model(): String = (Build.MANUFACTURER + " " + Build.MODEL).take(60)

    companion object {
        fun sha256Hex(s: String): String =
            hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))
        // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned (-1
        // becomes ff), so a SHA-256 digest always yields 64 characters.
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }
}
