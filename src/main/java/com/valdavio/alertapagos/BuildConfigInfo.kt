package com.valdavio.alertapagos

/**
 * Información de versión de la app instalada.
 */
object BuildConfigInfo {
    /**
     * Compile-time constant, so callers get the value inlined at build.
     */
    const val VERSION: String = "1.1.3"
}
