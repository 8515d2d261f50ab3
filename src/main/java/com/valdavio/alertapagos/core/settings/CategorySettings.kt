package com.valdavio.alertapagos.core.settings

/**
 * These defaults apply to any category absent from AppSettings.categories.
 */
data class CategorySettings(
    val enabled: Boolean = true,
    /** Speak this category out loud. */
    val announce: Boolean = true,
    val sayAmount: Boolean = true
)
