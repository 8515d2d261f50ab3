package com.valdavio.alertapagos.core.money

import com.valdavio.alertapagos.core.parsing.TextNormalizer

/**
 * Extracts monetary amounts from a movement notification.
 *
 * A notification can carry the amount of the movement alongside the account
 * balance and other numbers. Whenever this parser cannot tell which number is
 * the movement amount, it refuses to guess.
 *
 * It has two jobs: extract every number-with-context in the text, and select the
 * movement amount with the balance excluded.
 */
object AmountParser {

    // A digit run with '.'/',' separators inside it; parseNumber decides what they mean.
    private const val NUM = "\\d(?:[\\d.,]*\\d)?"

    // Strict layer: a currency mark before ("$ 109.797,77", "COP 120000") or after
    // ("50.000 pesos") the number. Group 1 is the number.
    private val patterns = listOf(
        Regex("(?i)(?:\\$|\\bCOP\\b\\s?\\$?|\\bCOL\\$)[\\s\\u00A0]*($NUM)"),
        Regex("(?i)(?<![\\d.,])($NUM)[\\s\\u00A0]*(?:pesos|COP)\\b"),
    )

    /**
     * A second, lower-confidence layer that does not require a '$'. Its hits are
     * marked plain=true.
     */
    private const val PLAIN_KW =
        "te envio|te enviaron|te envie|te transfirio|te transfirieron|te llego|te llegaron|" +
        "te pagaron|te consignaron|te abonaron|recibiste|enviaste|pagaste|transferiste|compraste|" +
        "retiraste|sacaste|envio de plata por|envio de dinero por|transferencia por|transferencia de|" +
        "pago por|pago de|compra por|retiro por|abono por|consignacion por|por un valor de|por valor de|" +
        "valor de|valor|monto de|monto|por"
    private val plainPattern = Regex(
        // optional determiner / transfer-type phrase between verb and number:
        // "te pagaron UN pago de 500" -> skip "un pago de" and capture 500.
        "(?<![a-z0-9])(?:$PLAIN_KW)\\s+(?:(?:un|una|el|la)\\s+)?(?:(?:pago|transferencia|envio|abono)\\s+(?:de|por)\\s+)?(\\d{1,3}(?:[.,]\\d{3})+(?:,\\d{1,2})?|\\d{1,9}(?:,\\d{1,2})?)(?![\\d*])(?![.,]\\d)(?!\\s*(?::|/|-\\d|%|h\\b|hrs?\\b|horas?\\b|min|dias?\\b|mes(?:es)?\\b|anos?\\b|cuotas?\\b|am\\b|pm\\b|a\\.\\s?m|p\\.\\s?m|veces\\b|unidades?\\b|puntos?\\b))"
    )

    private fun fold(s: String): String = buildString(s.length) {
        for (ch in s) append(java.text.Normalizer.normalize(ch.toString(), java.text.Normalizer.Form.NFD)[0].lowercaseChar())
    }

    /** Parses a written amount ("50.000", "0,70", "1.500,00") into cents. */
    fun parseNumber(rawIn: String): Long? {
        val s = rawIn.trim().replace(" ", "")
        if (s.isEmpty() || !s[0].isDigit()) return null
        return when {
            "." in s && "," in s -> {
                // The last separator is the decimal mark; the other is thousands.
                val sepDec = if (s.lastIndexOf('.') > s.lastIndexOf(',')) '.' else ','
                val sepThou = if (sepDec == '.') ',' else '.'
                val cut = s.lastIndexOf(sepDec)
                val intPart = s.substring(0, cut)
                val decPart = s.substring(cut + 1)
                if (sepDec in intPart) return null  // two decimal marks — ambiguous
                // A thousands separator must be followed by exactly three digits
                if (intPart.split(sepThou).drop(1).any { it.length != 3 }) return null
                when (decPart.length) {
                    1, 2 -> toCents(intPart.replace(sepThou.toString(), ""), decPart)
                    else -> null  // ambiguous
                }
            }
            "." in s -> {
                val parts = s.split('.')
                when {
                    parts.size > 2 -> {
                        if (parts.drop(1).any { it.length != 3 }) return null  // ambiguous
                        toCents(parts.joinToString(""), "")
                    }
                    parts[1].length == 3 -> toCents(parts.joinToString(""), "") // 50.000
                    parts[1].length == 1 || parts[1].length == 2 -> toCents(parts[0], parts[1]) // 1.50
                    else -> null // ambiguous
                }
            }
            "," in s -> {
                val parts = s.split(',')
                when {
                    parts.size > 2 -> {
                        if (parts.drop(1).any { it.length != 3 }) return null  // ambiguous
                        toCents(parts.joinToString(""), "")
                    }
                    parts[1].length == 1 || parts[1].length == 2 -> toCents(parts[0], parts[1]) // 0,70
                    parts[1].length == 3 -> toCents(parts.joinToString(""), "") // 1,500
                    else -> null // ambiguous
                }
            }
            else -> toCents(s, "")
        }
    }

    private fun toCents(intDigits: String, decDigits: String): Long? {
        if (intDigits.isEmpty() || !intDigits.all { it.isDigit() }) return null
        if (intDigits.length > 13) return null   // at most 13 integer digits
        val dec = decDigits.padEnd(2, '0')
        if (!dec.all { it.isDigit() }) return null
        return intDigits.toLong() * 100 + dec.toLong()
    }

    /** Every amount found in the text, with the words that precede it. */
    fun findAll(text: String): List<AmountCandidate> {
        val out = mutableListOf<AmountCandidate>()
        // Ranges already claimed by a stricter (labeled) pattern — the plain layer
        // must not double-count a number that was already captured.
        val claimed = mutableListOf<IntRange>()
        for (p in patterns) {
            for (m in p.findAll(text)) {
                val g = m.groups[1] ?: continue
                val r = m.range
                if (claimed.any { it.first <= r.last && r.first <= it.last }) continue
                val cents = parseNumber(g.value) ?: continue
                if (cents <= 0) continue
                claimed.add(r)
                val before = text.substring(0, m.range.first).split(*charArrayOf('.', ',', ';', '!', '?', '\n', '·')).last().trim()
                val ctx = TextNormalizer.normalize(Regex("\\s+").split(before).takeLast(4).joinToString(" "))
                out.add(AmountCandidate(cents, m.value.trim(), m.range.first, ctx))
            }
        }

        // Plain-number layer (no '$').
        // Works on an accent-folded copy but maps match positions back to the ORIGINAL
        // text so char offsets and the original-cased context stay correct (folding is
        // 1:1 per char, so indices line up).
        val folded = fold(text)
        for (m in plainPattern.findAll(folded)) {
            val g = m.groups[1] ?: continue
            val r = g.range
            if (claimed.any { it.first <= r.last && r.first <= it.last }) continue
            val token = text.substring(r.first, r.last + 1)
            val cents = parseNumber(token) ?: continue
            // Require at least 1000 cents, filtering stray digit runs.
            if (cents < 1000L) continue
            // A hit preceded by '*', a letter or a digit is not a standalone amount.
            val prev = text.getOrNull(r.first - 1)
            if (prev == '*' || prev?.isLetterOrDigit() == true) continue
            claimed.add(r)
            val before = text.substring(0, r.first).split(*charArrayOf('.', ',', ';', '!', '?', '\n', '·')).last().trim()
            val ctx = TextNormalizer.normalize(Regex("\\s+").split(before).takeLast(4).joinToString(" "))
            out.add(AmountCandidate(cents, token.trim(), r.first, ctx, plain = true))
        }
        return out.sortedBy { it.start }
    }

    // Words that mark a number as NOT the movement amount; whole words only, so a name such as
    // "Oliva" or "Ivan" does not read as "iva".
    private val secondaryContext = Regex(
        "\\b(saldo|disponible|cupo|costo|comision|cuota de manejo|iva|gmf|4x1000|4 x 1000)\\b"
    )

    data class Selection(
        val cents: Long?,
        /** More than one distinct plausible movement amount. */
        val ambiguous: Boolean,
        val candidates: List<AmountCandidate>,
        /** The balance, when one was identified (informational only). */
        val balanceCents: Long?,
    ) {
        /** The chosen amount was a plain (no '$') number. */
        val fromPlainNumber: Boolean
            get() = cents != null && (candidates.none { it.cents == cents && !it.plain })
    }

    /**
     * Selects the movement amount. Rule order matters:
     *  1. drop numbers that look like a balance/fee/tax;
     *  2. prefer non-plain numbers when there are any;
     *  3. if every remaining number is the same value, take it;
     *  4. otherwise refuse and mark the selection as ambiguous.
     */
    fun selectMovementAmount(text: String): Selection {
        val all = findAll(text)
        val balance = all.firstOrNull { c ->
            val want = secondaryContext.find(c.contextBefore)?.value ?: return@firstOrNull false
            want == "saldo" || want == "disponible"
        }

        val movement = all.filterNot { c -> secondaryContext.containsMatchIn(c.contextBefore) }
            .let { nonBalance ->
                // Keep plain numbers only when there is nothing else left.
                if (nonBalance.isEmpty() || nonBalance.all { it.plain }) nonBalance else nonBalance.filterNot { it.plain }
            }

        val distinct = movement.map { it.cents }.distinct()
        return when {
            distinct.size == 1 -> Selection(distinct[0], ambiguous = false, all, balance?.cents)
            distinct.isEmpty() -> Selection(null, ambiguous = false, all, balance?.cents)
            else -> Selection(null, ambiguous = true, all, balance?.cents)
        }
    }
}
