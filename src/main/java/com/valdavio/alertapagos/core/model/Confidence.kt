/*
 * Ranks how surely a notification was parsed, from HIGH down to INCOMPLETE; each level carries a
 * short label and a longer description, and fromName turns a stored name back into a level.
 */
package com.valdavio.alertapagos.core.model

/** Nivel de confianza del parseo. */
enum class Confidence(val label: String, val description: String) {
    HIGH("Importe identificado", "Tipo de movimiento e importe reconocidos con claridad en la notificación."),
    MEDIUM("Movimiento probable", "El tipo de movimiento es probable, pero falta o es dudoso algún dato."),
    LOW("Movimiento detectado", "Llegó una notificación bancaria, pero no se pudo interpretar con seguridad."),
    INCOMPLETE("Datos incompletos", "La notificación no trae datos suficientes o son contradictorios.");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or an unknown name such as "high" falls
         * back to INCOMPLETE.
         */
        fun fromName(n: String?): Confidence = entries.firstOrNull { it.name == n } ?: INCOMPLETE
    }
}
