/*
 * Passes the current values of the five form fields to the license register call, stores its reply
 * in message, then sets busy to false.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.runtime.MutableState
import com.valdavio.alertapagos.ValdavioApp

/** Registra la licencia con los datos del formulario y muestra el resultado. */
suspend fun registerLicense(
    app: ValdavioApp,
    business: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    affiliate: MutableState<String>,
    code: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    message.value = app.license.register(
        business.value,
        name.value,
        phone.value,
        affiliate.value,
        code.value,
    )
    // Cleared only after the reply is stored.
    busy.value = false
}
