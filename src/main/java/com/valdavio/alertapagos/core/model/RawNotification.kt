package com.valdavio.alertapagos.core.model

/**
 * Snapshot textual de una notificación que pudo haber sido un cobro.
 *
 * Es una abstracción cruda (strings), independiente de `StatusBarNotification`,
 * para que el procesamiento sea testeable sin depender de Android.
 */
data class RawNotification(
    val packageName: String,
    val title: String?,
    val text: String?,
    val bigText: String? = null,
    val postedAt: Long,
    val notificationKey: String? = null,
    /** Marca `when` de la notificación; 0 si no se conoce. */
    val whenTime: Long = 0L,
    /** Subtexto de la notificación. */
    val subText: String? = null,
) {
    /**
     * Mejor candidato del cuerpo: `bigText` si existe, si no `text`. Si ambos están se
     * COMBINAN, salvo que `text` (sin marcador de truncado final) ya esté contenido en `bigText`,
     * para no duplicarlo.
     */
    val body: String?
        get() {
            // Blank or whitespace-only values become null, so an empty bigText falls back to text
            // and never yields an empty body.
            val a = bigText?.trim()?.takeIf { it.isNotEmpty() }
            val b = text?.trim()?.takeIf { it.isNotEmpty() }
            return when {
                a == null -> b
                b == null -> a
                // El extracto CORTA en `…`/`...`: si `text` es la versión truncada de `bigText`, ya
                // está contenido → no reemitir (evita duplicar el monto).
                a.contains(b.removeSuffix("…").removeSuffix("...").trim()) -> a
                else -> "$a\n$b"
            }
        }

    /**
     * Todo el texto de la notificación (título + cuerpo + subText), recortado, sin vacíos ni
     * duplicados, unido con " · ".
     */
    val fullText: String
        get() {
            // Body already merges bigText and text, so text is not listed separately here.
            val parts = listOfNotNull(title, body, subText)
                .map { it.trim() }
                .filter { it.isNotBlank() }
            // Duplicates are dropped only after trimming and only on exact matches. For example,
            // title "Pago", body " Pago" and subText "X" give "Pago · X".
            return parts.distinct().joinToString(" · ")
        }
}
