package com.valdavio.alertapagos.core.dedup

/** Huella mínima de una notificación para evaluar si es duplicada. [reference] es el código de la
 *  operación cuando lo hay. */
data class Fingerprint(
    val notificationKey: String?,
    val contentHash: String,
    val postedAt: Long,
    val whenTime: Long = 0L,
    val reference: String? = null,
)
