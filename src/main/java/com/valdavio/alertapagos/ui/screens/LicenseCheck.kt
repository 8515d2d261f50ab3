package com.valdavio.alertapagos.ui.screens

import androidx.compose.runtime.MutableState
import com.valdavio.alertapagos.ValdavioApp

/** Verifica la licencia y muestra el resultado. */
suspend fun checkLicense(
    app: ValdavioApp,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    message.value = app.license.check()
    // busy is cleared only after check returns.
    busy.value = false
}
