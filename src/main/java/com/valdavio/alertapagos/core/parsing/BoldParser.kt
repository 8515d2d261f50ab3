package com.valdavio.alertapagos.core.parsing

import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Confidence
import com.valdavio.alertapagos.core.model.Direction
import com.valdavio.alertapagos.core.model.ParsedMovement
import com.valdavio.alertapagos.core.model.RawNotification

/**
 * Bold: avisos de la app (`co.bold`) y textos de otras fuentes (p. ej. SMS)
 * que vienen firmados por Bold (código 890412 o "Bold CF").
 */
object BoldParser : BankParser {

    override val bankId = "bold"
    override val displayName = "Bold"
    override val knownPackages = setOf("co.bold")

    private val rules = KeywordRules(
        transferReceived = listOf("has recibido una transferencia", "has recibido"),
        purchasePayment = listOf("realizaste una transferencia", "realizaste un pago", "realizaste"),
    )

    // Avisos de inicio de sesión: decir que entraste a tu cuenta NO es un movimiento.
    private val loginMarkers = listOf(
        "has ingresado",
        "ingresado exitosamente",
        "ingresaste a tu cuenta",
    )

    /**
     * ¿Viene firmada por Bold? Busca el código 890412 sin dígitos pegados a los
     * lados, o la firma "BoldCF"/"Bold CF" (sin distinguir mayúsculas).
     */
    fun looksLikeBold(n: RawNotification): Boolean {
        // Fields are joined by newlines so digits at the end of one field and the start of the
        // next cannot form the code.
        val text = listOfNotNull(n.title, n.body, n.subText, n.text, n.bigText).joinToString("\n")
        // The lookarounds reject longer numbers: "1890412" and "8904123" do not count.
        if (Regex("(?<!\\d)890412(?!\\d)").containsMatchIn(text)) return true
        // Collapsing whitespace lets "Bold\n CF" or "Bold  CF" match.
        val t = text.replace("\\s+".toRegex(), " ")
        return t.contains("BoldCF", ignoreCase = true) || t.contains("Bold CF", ignoreCase = true)
    }

    override fun parse(n: RawNotification): ParsedMovement {
        // Fuera de la app de Bold solo se procesan los textos firmados por Bold.
        val esAppBold = n.packageName in knownPackages
        // A text without Bold's signature is dropped before any normalization or classification.
        if (!esAppBold && !looksLikeBold(n)) {
            return ignored("SMS que no es de Bold: se ignora (privacidad).")
        }
        val text = TextNormalizer.normalize(n.fullText)
        // Inicio de sesión: no es movimiento.
        if (loginMarkers.any { MovementClassifier.containsWord(text, it) || text.contains(it) }) {
            return ignored("Aviso de inicio de sesión de Bold: se ignora.")
        }
        val movement = MovementClassifier.classify(bankId, n.fullText, rules.plus(MovementClassifier.COMMON))
        // Aviso de la app sin firma, sin categoría ni monto: se marca para ignorar.
        if (esAppBold && !looksLikeBold(n) && movement.category == Category.OTHER && movement.amountCents == null) {
            return movement.copy(
                notes = movement.notes + "Aviso de la app Bold sin movimiento claro: se ignora.",
                ignored = true,
            )
        }
        return movement
    }

    private fun ignored(nota: String): ParsedMovement = ParsedMovement(
        bankId = bankId,
        category = Category.OTHER,
        direction = Direction.UNKNOWN,
        amountCents = null,
        reference = null,
        confidence = Confidence.INCOMPLETE,
        notes = listOf(nota),
        ignored = true,
    )
}
