package com.valdavio.alertapagos.ui

import com.valdavio.alertapagos.core.money.CopFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formateo de fechas, horas e importes en español de Colombia. */
object Fmt {
    /**
     * Spanish (Colombia) locale, so month and weekday names come out in Spanish.
     */
    private val es = Locale("es", "CO")

    /**
     * Each call builds its own SimpleDateFormat, since that class is not thread-safe to share.
     */
    fun dateTime(ms: Long): String =
        SimpleDateFormat("d MMM yyyy, h:mm a", es).format(Date(ms))

    /** Fecha completa con día de la semana. */
    fun date(ms: Long): String =
        SimpleDateFormat("EEEE d 'de' MMMM yyyy", es).format(Date(ms))

    fun time(ms: Long): String =
        SimpleDateFormat("h:mm:ss a", es).format(Date(ms))

    /** Duración en segundos con un decimal; los negativos cuentan como cero. */
    fun seconds(ms: Long): String =
        String.format(es, "%.1f s", ms.coerceAtLeast(0) / 1000.0)

    /** Importe en pesos, o un mensaje claro si el importe no se identificó. */
    fun amount(cents: Long?): String = cents?.let { CopFormatter.format(it) } ?: "Importe no identificado"

    /** Minutos desde medianoche a hora de 12 horas con a. m./p. m. */
    fun minuteOfDay(m: Int): String {
        val h = m / 60
        val min = m % 60
        val h12 = h % 12
        // Hours 0 and 12 both show as 12, e.g. 750 gives 12:30 p. m.
        val h12s = if (h12 == 0) 12 else h12
        // Hours below 12 are morning: 0 gives 12:00 a. m.
        val ap = if (h < 12) "a. m." else "p. m."
        return String.format("%d:%02d %s", h12s, min, ap)
    }
}
