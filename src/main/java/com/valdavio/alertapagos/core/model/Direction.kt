package com.valdavio.alertapagos.core.model

/** Dirección del movimiento respecto del usuario; [UNKNOWN] si no se pudo determinar. */
enum class Direction(val label: String) {
    IN("Entrada"),
    OUT("Salida"),
    /**
     * Default direction of BALANCE_ALERT and OTHER.
     */
    UNKNOWN("Sin determinar"),
}
