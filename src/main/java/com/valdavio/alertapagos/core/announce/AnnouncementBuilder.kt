package com.valdavio.alertapagos.core.announce

import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Confidence
import com.valdavio.alertapagos.core.model.ParsedMovement
import com.valdavio.alertapagos.core.money.SpanishNumberWords
import com.valdavio.alertapagos.core.settings.AnnounceMode
import com.valdavio.alertapagos.core.settings.AppSettings

/**
 * Compone la lista de [Segment]s para un movimiento ya parseado.
 *
 * El conector ("de"/"por") lo dicta el TIPO de movimiento.
 */
object AnnouncementBuilder {

    /** Frase pregrabada correspondiente a cada categoría. */
    fun phraseFor(c: Category): String = when (c) {
        Category.PURCHASE_PAYMENT -> SofiaPhrases.PAGO_REALIZADO
        else -> c.phraseId
    }

    /** Refina la frase de pagos/compras según el texto original de la notificación. */
    private fun phraseFor(m: ParsedMovement, rawText: String): String = when (m.category) {
        // Case-insensitive substring match anywhere in the raw text; with the default empty
        // rawText a purchase is always announced as a payment made.
        Category.PURCHASE_PAYMENT ->
            if (rawText.lowercase().contains("compra")) SofiaPhrases.COMPRA else SofiaPhrases.PAGO_REALIZADO
        else -> phraseFor(m.category)
    }

    /** Conector bancario/importe según el tipo de movimiento. */
    private fun connector(category: Category): String = when (category) {
        Category.PURCHASE_PAYMENT,
        Category.REFUND,
        Category.WITHDRAWAL,
        Category.OTHER -> "por"
        // A label rather than a preposition, so the period merging in toPlainText does not join it
        // to the preceding clip.
        Category.BALANCE_ALERT -> "Saldo informado:"
        else -> "de"
    }

    fun build(
        m: ParsedMovement,
        bankName: String,
        settings: AppSettings,
        rawText: String = "",
    ): List<Segment> {
        val catSettings = settings.category(m.category)
        val complete = settings.mode == AnnounceMode.COMPLETE

        // El importe solo se usa si la categoría lo pide y hay monto válido
        val amountCents = m.amountCents?.takeIf { catSettings.sayAmount }
        val amountText = amountCents?.let { SpanishNumberWords.pesos(it) }

        // El banco solo se menciona en modo completo, si está activado y el nombre no está vacío.
        val bankSuffix = if (complete && settings.sayBankName && bankName.isNotBlank()) " en $bankName" else ""

        val out = mutableListOf<Segment>()

        // Uncertain parses never speak the category phrase; they use the generic bank-notification
        // clip instead.
        val uncertain = m.confidence == Confidence.LOW || m.confidence == Confidence.INCOMPLETE
        if (uncertain) {
            // Secuencia:
            //   1) aviso de notificación bancaria
            //   2) importe (si hay) o, si no, el banco
            //   3) movimiento no identificado (solo en modo completo)
            out += Segment.Clip(SofiaPhrases.NOTIFICACION_BANCARIA)
            when {
                amountText != null ->
                    out += Segment.Speech("Aparece un importe de $amountText$bankSuffix.")
                // Sin importe: se menciona igual el banco completo.
                bankSuffix.isNotEmpty() ->
                    out += Segment.Speech("De $bankName.")
            }
            if (complete) {
                out += Segment.Clip(SofiaPhrases.NO_IDENTIFICADO)
            }
        } else {
            // Secuencia:
            //   1) tipo de movimiento
            //   2) importe (con conector y banco en modo completo)
            out += Segment.Clip(phraseFor(m, rawText))
            when {
                amountText != null && complete ->
                    out += Segment.Speech("${connector(m.category)} $amountText$bankSuffix.")
                amountText != null ->
                    out += Segment.Speech("$amountText.")
                // Tests the parsed amount, not amountText: if an amount exists but sayAmount is
                // off, nothing follows the phrase. Balance alerts without an amount add nothing.
                m.amountCents == null && complete && m.category != Category.BALANCE_ALERT -> {
                    // Sin importe: el banco se menciona por separado.
                    if (bankSuffix.isNotEmpty()) out += Segment.Speech("En $bankName.")
                    out += Segment.Clip(SofiaPhrases.IMPORTE_NO_IDENTIFICADO)
                }
            }
        }

        return out
    }

    /** Concatenación en texto plano. */
    fun toPlainText(segments: List<Segment>): String =
        segments.joinToString(" ") {
            when (it) {
                is Segment.Clip -> it.fallbackText
                is Segment.Speech -> it.text
            }
        }
            .replace(". de ", " de ")
            .replace(". por ", " por ")
}
