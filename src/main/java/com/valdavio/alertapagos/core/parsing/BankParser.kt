package com.valdavio.alertapagos.core.parsing

import com.valdavio.alertapagos.core.model.ParsedMovement
import com.valdavio.alertapagos.core.model.RawNotification

/**
 * Interfaz para parsear notificaciones de un banco.
 *
 * Cada parser recibe la notificación cruda y devuelve un [ParsedMovement] con
 * categoría, sentido, monto y confianza.
 *
 * Los parsers incorporados se registran en [BankRegistry].
 */
interface BankParser {
    /** Identificador estable y único ("nequi", "bancolombia"…). */
    val bankId: String

    /** Nombre legible para mostrar ("Nequi"). */
    val displayName: String

    /** Paquetes de app conocidos (para rutear las notificaciones). */
    val knownPackages: Set<String>

    /** Parsea la notificación. */
    fun parse(n: RawNotification): ParsedMovement
}
