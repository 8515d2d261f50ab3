package com.valdavio.alertapagos.core.model

/** Resultado del parseo de una notificación. */
data class ParsedMovement(
    val bankId: String,
    val category: Category,
    val direction: Direction,
    /** Importe en centavos. null si no se pudo leer. */
    val amountCents: Long?,
    val reference: String?,
    val confidence: Confidence,
    /** Notas de interpretación (importe ambiguo, datos contradictorios, etc.). */
    val notes: List<String> = emptyList(),
    /** true = descartar sin guardar (ruido). */
    val ignored: Boolean = false,
    /** Confirmación de una transferencia propia: no se copia ni se anuncia. */
    val confirmationOnly: Boolean = false,
)
