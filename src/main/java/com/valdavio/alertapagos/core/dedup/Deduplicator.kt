package com.valdavio.alertapagos.core.dedup

import com.valdavio.alertapagos.core.parsing.TextNormalizer
import java.security.MessageDigest

/**
 * Deduplicación de avisos. Una misma notificación puede volver a publicarse con el mismo contenido.
 * La regla es:
 *
 *  - Si ambas huellas traen referencia y NO coincide → operaciones distintas, nunca duplicado.
 *  - **Mismo contenido (hash)** dentro de una **ventana de 60 s** → duplicado.
 *  - **Mismo contenido + misma `key` + mismo `when`** (distinto de 0) dentro de **10 min** → duplicado,
 *    para cubrir re-publicaciones retrasadas de la misma notificación.
 *
 * Es pura (sin Android) para poderse probar.
 */
object Deduplicator {

    /** Ventana amplia: misma notificación (misma key y mismo `when`). */
    const val SAME_NOTIFICATION_WINDOW_MS: Long = 10L * 60 * 1000

    /** Ventana angosta: mismo contenido, sin importar key ni `when`. */
    const val SAME_CONTENT_WINDOW_MS: Long = 60L * 1000

    /**
     * Huella de contenido: nombre del paquete + título + texto normalizado, en SHA-256 hexadecimal.
     */
    fun contentHash(packageName: String, title: String?, text: String?): String {
        val n = TextNormalizer::normalize
        val base = "${packageName}\u0001${n(title ?: "")}\u0001${n(text ?: "")}"
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return md.digest(base.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * true si [candidate] debe DESCARTARSE por ser el mismo aviso que alguna huella ya vista ([recent]).
     */
    fun isDuplicate(candidate: Fingerprint, recent: Collection<Fingerprint>): Boolean {
        if (recent.isEmpty()) return false
        // One matching earlier print is enough. Unequal content is never a duplicate, whatever the
        // other fields say.
        return recent.any { prev ->
            if (prev.contentHash != candidate.contentHash) return@any false
            // Si ambos traen referencia y NO coincide → operaciones distintas (si coincide, o alguna falta,
            // se evalúa por tiempo).
            if (prev.reference != null && candidate.reference != null &&
                prev.reference != candidate.reference) return@any false
            // abs makes arrival order irrelevant. Example: 45 s apart is a duplicate with any key.
            // At 5 min apart it needs an equal non-null key and an equal non-zero when.
            val dt = kotlin.math.abs(candidate.postedAt - prev.postedAt)
            (prev.notificationKey != null && prev.notificationKey == candidate.notificationKey &&
                prev.whenTime != 0L && prev.whenTime == candidate.whenTime &&
                dt <= SAME_NOTIFICATION_WINDOW_MS) || dt <= SAME_CONTENT_WINDOW_MS
        }
    }

    /** Inicio de la ventana a consultar al evaluar un candidato nuevo: la más amplia de ambas. */
    fun lookbackStart(now: Long): Long =
        now - maxOf(SAME_CONTENT_WINDOW_MS, SAME_NOTIFICATION_WINDOW_MS)
}
