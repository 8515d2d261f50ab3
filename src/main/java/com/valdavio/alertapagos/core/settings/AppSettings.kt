package com.valdavio.alertapagos.core.settings

import com.valdavio.alertapagos.core.model.Category

data class AppSettings(
    val onboardingDone: Boolean = false,
    val keepAlive: Boolean = true,
    val announcementsEnabled: Boolean = true,
    /** Coro. Defaults ON. En trial se fuerza ON al reproducir */
    val chorusEnabled: Boolean = true,
    /** Volumen del anuncio. */
    val volume: Int = 100,
    val voiceGender: VoiceGender = VoiceGender.FEMALE,
    val mode: AnnounceMode = AnnounceMode.COMPLETE,
    val sayBankName: Boolean = true,
    val quietHoursEnabled: Boolean = false,
    val quietStartMinute: Int = 22 * 60,
    val quietEndMinute: Int = 6 * 60,
    /** Keys of the apps enabled for announcement. */
    val enabledBanks: Set<String> = setOf("nequi", "bancolombia", "davivienda", "bold"),
    /** Custom apps the user added. */
    val customApps: Map<String, String> = emptyMap(),
    val categories: Map<Category, CategorySettings> = defaultCategories()
) {
    /**
     * A category missing from the map falls back to CategorySettings(), which has everything on.
     */
    fun category(c: Category): CategorySettings = categories[c] ?: CategorySettings()

    /** True if [minuteOfDay] falls inside quiet hours (handles ranges crossing midnight). */
    fun isQuiet(minuteOfDay: Int): Boolean {
        // Equal start and end means no quiet window, not a whole day.
        if (!quietHoursEnabled || quietStartMinute == quietEndMinute) return false
        return if (quietStartMinute < quietEndMinute) {
            minuteOfDay in quietStartMinute until quietEndMinute
        } else {
            // Wraps midnight. With the defaults 1320 to 360, minutes 1380 (23:00) and 300 (05:00)
            // are quiet, and the end minute 360 is not.
            minuteOfDay >= quietStartMinute || minuteOfDay < quietEndMinute
        }
    }

    companion object {
        fun defaultCategories(): Map<Category, CategorySettings> =
            Category.entries.associateWith {
                when (it) {
                    // Balance alerts stay enabled but are silent and skip the amount by default.
                    Category.BALANCE_ALERT ->
                        CategorySettings(enabled = true, announce = false, sayAmount = false)

                    else -> CategorySettings()
                }
            }
    }
}
