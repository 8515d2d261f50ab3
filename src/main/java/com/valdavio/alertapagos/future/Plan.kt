package com.valdavio.alertapagos.future

/**
 * Plan de la app; hoy solo existe el plan local gratuito.
 */
enum class Plan { LOCAL_FREE }
