package com.valdavio.alertapagos.core.parsing

import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Confidence
import com.valdavio.alertapagos.core.model.Direction
import com.valdavio.alertapagos.core.model.ParsedMovement
import com.valdavio.alertapagos.core.money.AmountParser

/** Clasificador puro: (banco, texto, reglas) -> ParsedMovement. Sin hardcode de bancos. */
object MovementClassifier {

    /**
     * Reglas COMUNES en español colombiano. Un parser puede sumarles sus
     * propias palabras clave (aliases de su formato de mensaje) en vez de
     * REEMPLAZARLAS.
     */
    val COMMON = KeywordRules(
        refund = listOf(
            "devolucion", "reembolso", "reverso", "reversion", "te devolvieron", "reintegro",
        ),
        deposit = listOf("consignacion", "consignaron", "consigno", "deposito", "depositaron"),
        qrReceived = listOf(
            "pago con qr", "pago qr", "codigo qr", "con tu qr", "por qr",
            "pagaron con qr", "bre-b", "llave bre",
        ),
        paymentReceived = listOf(
            "recibiste un pago", "te pagaron", "pago recibido", "te hicieron un pago",
            "recibio un pago",
        ),
        transferReceived = listOf(
            "recibiste", "te envio", "te envie", "te enviaron", "te transfirio", "te transfirieron",
            "te llego", "te llegaron", "transferencia recibida", "abono", "abonaron",
            "abono a su cuenta", "ha recibido", "recibio", "le enviaron",
        ),
        withdrawal = listOf("retiro", "retiraste", "sacaste", "retiro en cajero", "retiro sin tarjeta"),
        purchasePayment = listOf(
            "compra", "compraste", "pagaste", "pago realizado", "realizaste un pago",
            "pago de", "pago a", "pago por",
            // Envíos/transferencias donde el titular es el EMISOR.
            "enviaste", "transferiste", "transferencia enviada", "envio de dinero",
            "debitaron", "debito automatico", "cargo a",
        ),
        balance = listOf("saldo bajo", "tu saldo es", "su saldo es", "saldo disponible", "saldo actual", "consulta de saldo"),
    )

    /**
     * Matched as plain substrings, not with containsWord, so any occurrence inside a longer word
     * also discards the message.
     */
    private val otpMarkers = listOf(
        "clave dinamica", "codigo de verificacion", "codigo de seguridad", "otp",
        "tu codigo es", "token", "clave temporal",
    )

    /**
     * Also matched as substrings. The trailing space in "gana " means it only matches when a space
     * follows.
     */
    private val promoMarkers = listOf(
        "aprovecha", "promocion", "descuento", "oferta", "gana ", "participa", "conoce",
        "descarga", "actualiza tu app", "nuevo beneficio",
    )

    // Código de aprobación / referencia. extractReference exige al menos un
    // dígito para no tomar una palabra común.
    private val refPatterns = listOf(
        Regex("""(?i)\b(?:ref(?:erencia)?|comprobante|aprobaci[oó]n|transacci[oó]n|n[uú]mero de transacci[oó]n)\.?\s*(?:no\.?|n[°º]|#|:)?\s*:?\s*([A-Z0-9][A-Z0-9-]{3,24})"""),
        Regex("""\b(M\d{6,12})\b"""),
    )

    fun classify(bankId: String, fullText: String, rules: KeywordRules): ParsedMovement {
        // Keywords and markers are matched on the normalized text. The amount and the reference
        // are read from the raw fullText.
        val t = TextNormalizer.normalize(fullText)
        val reasons = mutableListOf<String>()

        // 1) Códigos de seguridad (OTP): se ignoran y no se guardan.
        if (otpMarkers.any(t::contains)) {
            // This check runs before any keyword check, so an OTP text that also contains a refund
            // or payment word is still discarded.
            return ParsedMovement(
                bankId = bankId, category = Category.OTHER, direction = Direction.UNKNOWN,
                amountCents = null, reference = null, confidence = Confidence.INCOMPLETE,
                notes = listOf("Código de seguridad/OTP: se ignora y no se guarda."),
                ignored = true,
            )
        }

        // 2) Palabras clave por categoría. Cada una debe aparecer como palabra
        //    completa (ver containsWord), nunca como substring de otra.
        fun hit(keywords: List<String>): String? = keywords.firstOrNull { containsWord(t, it) }
        val refund = hit(rules.refund)
        val deposit = hit(rules.deposit)
        val qrReceived = hit(rules.qrReceived)
        val paymentReceived = hit(rules.paymentReceived)
        val transferReceived = hit(rules.transferReceived)
        val withdrawal = hit(rules.withdrawal)
        val purchase = hit(rules.purchasePayment)
        val balance = hit(rules.balance)
        // COMMON defines no sentConfirmation words, so only rules added by a parser can set this.
        val sentConfirmation = hit(rules.sentConfirmation)

        // 3) Señales de entrada y de salida. Una compra/pago no cuenta como
        //    salida si también hay un pago recibido.
        val incoming = listOfNotNull(
            refund, deposit, paymentReceived, transferReceived,
            if (qrReceived != null && (paymentReceived != null || transferReceived != null)) qrReceived else null,
        )
        // A purchase word is ignored when a received-payment phrase is present. For example,
        // "recibiste un pago de $50.000" hits both "recibiste un pago" and "pago de". Without this
        // exclusion it would be marked ambiguous.
        val outgoing = listOfNotNull(
            withdrawal,
            if (purchase != null && paymentReceived == null) purchase else null,
            sentConfirmation,
        )

        // The amount is computed before the category because the promo check at step 6 needs its
        // candidates.
        val selectedAmount = AmountParser.selectMovementAmount(fullText)
        val category: Category
        val direction: Direction
        val ambiguous: Boolean

        // Branch order is the priority order. Refund is checked before the in/out conflict, so a
        // refund is never marked ambiguous.
        when {
            // Reverso es SIEMPRE IN, sin importar otros conectores.
            refund != null -> {
                category = Category.REFUND; direction = Direction.IN; ambiguous = false
                reasons.add("Palabra clave: \"$refund\"")
            }
            // 4) Señales de entrada y salida a la vez -> ambiguo, no suma.
            incoming.isNotEmpty() && outgoing.isNotEmpty() -> {
                category = Category.OTHER; direction = Direction.UNKNOWN; ambiguous = true
                reasons.add("Señales de entrada (${incoming.joinToString()}) y salida (${outgoing.joinToString()}) " +
                    "a la vez: ambiguo.")
            }
            // 5) Categoría por PRIORIDAD ENTRE categorías.
            deposit != null -> {
                category = Category.DEPOSIT; direction = Direction.IN; ambiguous = false
                reasons.add("Palabra clave: \"$deposit\"")
            }
            // A QR phrase alone gives no direction. It only counts together with a
            // received-payment or transfer phrase.
            qrReceived != null && (paymentReceived != null || transferReceived != null) -> {
                category = Category.QR_PAYMENT_RECEIVED; direction = Direction.IN; ambiguous = false
                reasons.add("Pago QR: \"$qrReceived\"")
            }
            // Un pago recibido no requiere mencionar QR.
            paymentReceived != null -> {
                category = Category.QR_PAYMENT_RECEIVED; direction = Direction.IN; ambiguous = false
                reasons.add("Pago recibido: \"$paymentReceived\"")
            }
            transferReceived != null -> {
                category = Category.TRANSFER_RECEIVED; direction = Direction.IN; ambiguous = false
                reasons.add("Palabra clave: \"$transferReceived\"")
            }
            // Confirmación de un envío hecho por el titular, sin otra palabra de salida.
            sentConfirmation != null && purchase == null && withdrawal == null -> {
                // If a purchase or withdrawal word is also present, the later branches set the
                // category. confirmationOnly can still be true when the category ends up
                // PURCHASE_PAYMENT.
                category = Category.PURCHASE_PAYMENT; direction = Direction.OUT; ambiguous = false
                reasons.add("Confirmación de un envío hecho por ti: \"$sentConfirmation\" " +
                    "(nunca se anuncia como dinero recibido).")
            }
            withdrawal != null -> {
                category = Category.WITHDRAWAL; direction = Direction.OUT; ambiguous = false
                reasons.add("Palabra clave: \"$withdrawal\"")
            }
            purchase != null -> {
                category = Category.PURCHASE_PAYMENT; direction = Direction.OUT; ambiguous = false
                reasons.add("Palabra clave: \"$purchase\"")
            }
            balance != null -> {
                category = Category.BALANCE_ALERT; direction = Direction.UNKNOWN; ambiguous = false
                reasons.add("Alerta de saldo: \"$balance\"")
            }
            else -> {
                category = Category.OTHER; direction = Direction.UNKNOWN; ambiguous = false
                reasons.add("Sin palabras clave de movimiento.")
            }
        }

        // 6) Sin categoría, sin importe y con marcas de promoción: publicidad, se ignora.
        if (category == Category.OTHER && !ambiguous && selectedAmount.candidates.isEmpty() &&
            promoMarkers.any(t::contains)) {
            // Discarding happens only when no amount candidates exist at all. Any amount-like text
            // keeps the message, even when it contains promo words.
            return ParsedMovement(
                bankId = bankId, category = category, direction = direction, amountCents = null,
                reference = null, confidence = Confidence.INCOMPLETE,
                notes = reasons + "Parece publicidad/aviso sin importe: se ignora.",
                ignored = true,
            )
        }

        // 7) Monto. Para una ALERTA DE SALDO, el importe relevante es el SALDO
        //    (balanceCents), si lo hay. Para el resto de categorías se usa el
        //    cents normal.
        val amount = if (category == Category.BALANCE_ALERT) {
            // If no balance figure was found, this falls back to the normal amount.
            selectedAmount.balanceCents ?: selectedAmount.cents
        } else {
            selectedAmount.cents
        }

        // 8) Ambigüedad numérica. Si el texto trae VARIOS importes y no se pudo
        //    anclar al correcto, NO se elige ninguno al azar.
        if (selectedAmount.ambiguous && amount == null) {
            reasons.add("Varios importes distintos (" +
                selectedAmount.candidates.joinToString { it.raw } + "): no se elige ninguno.")
        } else if (amount == null) {
            reasons.add("No aparece un importe claro (con o sin signo de pesos).")
        } else if (selectedAmount.fromPlainNumber) {
            // El candidato de origen se identifica por su valor en centavos.
            val raw = selectedAmount.candidates
                .first { it.cents == amount }.raw
            reasons.add("Importe sin signo \$ tomado del contexto (\"$raw\").")
        } else {
            reasons.add("Importe con marcador de moneda.")
        }

        // 9) Confianza.
        val confidence = when {
            // The first matching condition wins. Ambiguity is checked first, then a missing
            // amount, and a known category with an amount reaches HIGH.
            ambiguous -> Confidence.INCOMPLETE
            selectedAmount.ambiguous && amount == null -> Confidence.INCOMPLETE
            category == Category.OTHER && amount == null -> Confidence.INCOMPLETE
            category == Category.OTHER -> Confidence.LOW
            amount == null -> Confidence.MEDIUM
            // Pago recibido sin mención de QR: confianza media.
            category == Category.QR_PAYMENT_RECEIVED && qrReceived == null -> Confidence.MEDIUM
            else -> Confidence.HIGH
        }

        return ParsedMovement(
            bankId = bankId, category = category, direction = direction,
            amountCents = amount, reference = extractReference(fullText),
            confidence = confidence, notes = reasons,
            // Confirmación de un envío hecho por el propio titular.
            confirmationOnly = sentConfirmation != null &&
                !ambiguous && category == Category.PURCHASE_PAYMENT,
        )
    }

    /**
     * ¿`normalizedText` contiene `keyword` como palabra completa?
     *  - Antes de la keyword, debe empezar el texto o venir un NO-alfanumérico.
     *  - Después, debe terminar el texto, venir otro no-alfanumérico, o la
     *    keyword terminar en espacio.
     * Así "qr" no matchea "qreo", pero sí "esto es un qr aqui".
     */
    internal fun containsWord(normalizedText: String, keyword: String): Boolean {
        // Every occurrence is tried, not just the first. For example, "retiro" in "retiros retiro"
        // fails at index 0 because "s" follows, then matches the second occurrence.
        var idx = normalizedText.indexOf(keyword)
        while (idx >= 0) {
            val leftOk = idx == 0 || !normalizedText[idx - 1].isLetterOrDigit()
            val end = idx + keyword.length
            // A keyword ending in a space already carries its right boundary, so the next
            // character is not checked.
            val rightOk = (end >= normalizedText.length ||
                !normalizedText[end].isLetterOrDigit()) || keyword.endsWith(" ")
            if (leftOk && rightOk) return true
            idx = normalizedText.indexOf(keyword, idx + 1)
        }
        return false
    }

    /**
     * Patterns are tried in order. Only the first match of each pattern is examined. If that
     * capture has no digit, the next pattern is tried instead of a later match of the same
     * pattern.
     */
    fun extractReference(text: String): String? {
        for (p in refPatterns) {
            val v = p.find(text)?.groups?.get(1)?.value ?: continue
            // The first pattern is case-insensitive, so "Referencia: pago" would capture "pago".
            // Requiring a digit rejects such words.
            if (v.any { it.isDigit() }) return v
        }
        return null
    }
}
