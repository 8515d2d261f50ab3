package com.valdavio.alertapagos.core.money

/**
 * Convierte importes a texto en español.
 *
 * Reglas:
 * - "mil" nunca lleva "un": 1.000 → "mil"; 21.000 → "veintiún mil".
 * - 100 exacto es "cien"; con algo detrás es "ciento" (ciento cinco).
 * - "y" solo va entre decenas y unidades (ciento cincuenta y tres).
 * - Millones exactos rigen preposición: 3 millones de pesos.
 */
object SpanishNumberWords {

    /**
     * Indices 0..29: Spanish writes 16 to 29 as single words, so below1000 reads any remainder
     * under 30 straight from this table.
     */
    private val units = arrayOf(
        "cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve",
        "diez", "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete",
        "dieciocho", "diecinueve", "veinte", "veintiuno", "veintidós", "veintitrés",
        "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve",
    )
    /**
     * Entries 0..2 are never read: remainders under 30 come from units, so t here is always 3..9.
     */
    private val tens = arrayOf(
        "", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa",
    )
    private val hundreds = arrayOf(
        "", "ciento", "doscientos", "trescientos", "cuatrocientos", "quinientos",
        "seiscientos", "setecientos", "ochocientos", "novecientos",
    )

    /** 0..999. Con [apocope] se usan las formas cortas "un", "veintiún" y "... y un". */
    private fun below1000(n: Int, apocope: Boolean): String {
        require(n in 0..999)
        if (n == 0) return ""
        // Only exactly 100 is "cien"; 101 goes through hundreds[1] and gives "ciento uno" (or
        // "ciento un" with apocope).
        if (n == 100) return "cien"
        val h = n / 100
        val r = n % 100
        val parts = mutableListOf<String>()
        if (h > 0) parts += hundreds[h]
        if (r > 0) {
            parts += when {
                r < 30 -> when {
                    apocope && r == 1 -> "un"
                    apocope && r == 21 -> "veintiún"
                    else -> units[r]
                }
                else -> {
                    val t = r / 10
                    val u = r % 10
                    if (u == 0) tens[t]
                    else if (apocope && u == 1) "${tens[t]} y un"
                    else "${tens[t]} y ${units[u]}"
                }
            }
        }
        return parts.joinToString(" ")
    }

    /** 0..999_999 → "veintiún mil quinientos cincuenta y tres". */
    private fun below1M(n: Long, apocope: Boolean): String {
        // n is under 1_000_000, so miles stays within below1000's 0..999. Example: 21_553 →
        // "veintiún mil quinientos cincuenta y tres".
        val miles = (n / 1000).toInt()
        val resto = (n % 1000).toInt()
        val parts = mutableListOf<String>()
        when {
            miles == 1 -> parts += "mil"                       // "mil", no "un mil"
            miles > 1 -> parts += "${below1000(miles, true)} mil"
        }
        if (resto > 0) parts += below1000(resto, apocope)
        return parts.joinToString(" ")
    }

    /**
     * Entero a palabras. [apocope] decide si la parte final usa las formas cortas
     * "un"/"veintiún"; los millares, millones y billones siempre las usan.
     */
    fun toWords(n: Long, apocope: Boolean = false): String {
        require(n >= 0) { "Solo importes positivos" }
        if (n == 0L) return "cero"
        val parts = mutableListOf<String>()
        val miles9 = n / 1_000_000_000_000L
        // Millions group, 0..999_999. Example: 9_873_790 → miles9 0, miles8 9, rest 873_790.
        val miles8 = (n / 1_000_000L) % 1_000_000L
        val rest = n % 1_000_000L

        if (miles9 > 0) {
            parts += if (miles9 == 1L) "un billón" else "${below1M(miles9, true)} billones"
        }
        if (miles8 > 0) {
            parts += if (miles8 == 1L) "un millón" else "${below1M(miles8, true)} millones"
        }
        if (rest > 0) parts += below1M(rest, apocope)

        return parts.joinToString(" ")
    }

    /**
     * [cents] a texto con pesos, usando solo enteros (sin Double).
     *
     *   1_000_000_00 → "un millón de pesos"
     *   9_873_790_55 → "nueve millones ochocientos setenta y tres mil setecientos noventa pesos con cincuenta y cinco centavos"
     */
    fun pesos(cents: Long): String {
        require(cents >= 0)
        // Example: 987_379_055 cents → 9_873_790 pesos and 55 centavos.
        val pesosTotales = cents / 100
        val centavos = (cents % 100).toInt()

        val base = when {
            pesosTotales == 0L -> "cero pesos"
            pesosTotales == 1L -> "un peso"
            // Also true for exact billions: 1_000_000_000_000 → "un billón de pesos".
            pesosTotales % 1_000_000L == 0L -> "${toWords(pesosTotales, true)} de pesos"
            else -> "${toWords(pesosTotales, true)} pesos"
        }
        // Centavos use apocope: 21 → "veintiún centavos", 31 → "treinta y un centavos".
        return if (centavos == 0) base
        else base + " con " + (if (centavos == 1) "un centavo" else "${below1000(centavos, true)} centavos")
    }
}
