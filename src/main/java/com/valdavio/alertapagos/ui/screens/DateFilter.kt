package com.valdavio.alertapagos.ui.screens

/** Rango de fecha del filtro del historial. */
enum class DateFilter(val label: String) {
    /**
     * label holds the Spanish text for each range.
     */
    ALL("Todo"), TODAY("Hoy"), YESTERDAY("Ayer"), WEEK("7 días"), MONTH("30 días")
}
