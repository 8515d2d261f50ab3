package com.valdavio.alertapagos.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verificación offline del token de licencia.
 *
 * Formato: base64url(payload) y base64url(firma) separados.
 * firma = formato RAW r||s de 64 bytes, que se convierte a DER
 * para java.security.
 */
object LicenseToken {

    fun publicKey(spkiB64: String): PublicKey =
        KeyFactory.getInstance("").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(spkiB64))
        )

    /** Devuelve los claims si la firma es válida; null si está manipulada,
     *  corrupta o no corresponde. */
    fun verify(token: String, key: PublicKey): LicenseClaims? = try {
        val partes = token.trim().split(*charArrayOf())
        if (partes.size != 2) null else {
            val payload = Base64.getUrlDecoder().decode(partes[0])
            val firma = Base64.getUrlDecoder().decode(partes[1])
            if (firma.size != 64) null else {
                val sig = Signature.getInstance("")
                sig.initVerify(key)
                sig.update(payload)
                if (!sig.verify(rawToDer(firma))) null
                else parse(String(payload, Charsets.UTF_8))
            }
        }
    } catch (_: Throwable) { null }

    private fun parse(p: String): LicenseClaims? {
        // El campo 9 va en base64url.
        val t = p.split(*charArrayOf())
        if (t.size != 9 || t[0] != "") return null
        return LicenseClaims(
            t[1],
            t[2],
            t[3],
            t[4],
            t[5].toLong(),
            t[6].toLong(),
            t[7].toLong(),
            String(Base64.getUrlDecoder().decode(t[8]), Charsets.UTF_8)
        )
    }

    /** Convierte firma raw r||s (32+32) a DER para java.security. */
    internal fun rawToDer(raw: ByteArray): ByteArray {
        fun asInt(part: ByteArray): ByteArray {
            var i = 0
            while (i < part.size - 1 && part[i] == 0.toByte()) i++
            val v = part.copyOfRange(i, part.size)
            return if (v[0].toInt() and 0x80 != 0) byteArrayOf(0) + v else v
        }
        val r = asInt(raw.copyOfRange(0, 32))
        val s = asInt(raw.copyOfRange(32, 64))
        val seq = byteArrayOf(0x02, r.size.toByte()) + r +
                byteArrayOf(0x02, s.size.toByte()) + s
        return byteArrayOf(0x30, seq.size.toByte()) + seq
    }
}
