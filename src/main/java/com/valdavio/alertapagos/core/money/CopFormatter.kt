package com.valdavio.alertapagos.core.money

/**
 * Formats amounts in cents as Colombian pesos: "$1.234.567,89".
 *
 * The cents are shown only when they are non-zero.
 */
object CopFormatter {
    fun format(cents: Long): String {
        val pesos = cents / 100
        val rest = cents % 100
        val intPart = pesos.toString()
            .reversed()
            .chunked(3)
            .joinToString(".")
            .reversed()
        return if (rest == 0L) "$$intPart" else "$$intPart,${rest.toString().padStart(2, '0')}"
    }
}
