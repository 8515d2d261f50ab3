/*
 * Defines two announcement modes, brief and complete, each carrying a label string.
 */
package com.valdavio.alertapagos.core.settings

enum class AnnounceMode(val label: String) {
    BRIEF("Breve"),
    COMPLETE("Completo")
}
