/*
 * Decides whether the chorus plays: TRIAL and LOCAL_TRIAL license states force it on, and any
 * other state follows the user's setting.
 */
package com.valdavio.alertapagos.core.settings

import com.valdavio.alertapagos.license.LicenseState

object ChorusPolicy {
    fun isForcedOn(state: LicenseState): Boolean =
        state == LicenseState.TRIAL || state == LicenseState.LOCAL_TRIAL

    fun shouldPlay(settingEnabled: Boolean, state: LicenseState): Boolean =
        if (isForcedOn(state)) true else settingEnabled
}
