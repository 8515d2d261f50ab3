package com.valdavio.alertapagos.data

import android.content.Context
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.settings.AnnounceMode
import com.valdavio.alertapagos.core.settings.AppSettings
import com.valdavio.alertapagos.core.settings.CategorySettings
import com.valdavio.alertapagos.core.settings.VoiceGender
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Todo el AppSettings vive en SharedPreferences y se expone como StateFlow.
 *
 * deviceId y businessId son identificadores estables del dispositivo: se
 * generan una sola vez (UUID) al primer arranque, se guardan en
 * SharedPreferences y se reutilizan después.
 */
class SettingsRepository(context: Context) {

    /**
     * This must stay declared before _settings, because properties initialise in order and load()
     * reads prefs.
     */
    private val prefs = context.getSharedPreferences("valdavio_settings", Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * On the first run this generates a UUID and stores it. Every later construction reads the
     * stored value back.
     */
    val deviceId: String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    val businessId: String = prefs.getString("business_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("business_id", it).apply() }

    val current: AppSettings get() = _settings.value

    /**
     * The value is saved before it is emitted, so collectors only see settings already handed to
     * SharedPreferences.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(_settings.value)
        save(next)
        _settings.value = next
    }

    /**
     * Restaura todas las preferencias a su default.
     *
     * NO toca onboardingDone -> restaurar no devuelve al usuario al
     * onboarding si ya lo había completado.
     */
    fun resetPreferences() {
        // The lambda receives the current settings. Only onboardingDone is kept from them; every
        // other field takes the AppSettings default.
        update { defaults ->
            AppSettings(onboardingDone = defaults.onboardingDone)
        }
    }

    /**
     * Carga los bancos habilitados. En la primera carga tras la migración
     * "migrated_bold_v104" se agrega "bold" una única vez; los demás bancos
     * quedan tal cual los eligió la persona.
     */
    private fun loadBanks(default: Set<String>): Set<String> {
        // With no stored set the default is returned; save() marks the migration as done.
        if (!prefs.contains("banks")) return default
        // The returned set is copied first, because SharedPreferences does not allow changing the
        // set it hands back.
        val banks = prefs.getStringSet("banks", emptySet())!!.toMutableSet()
        if (!prefs.getBoolean("migrated_bold_v104", false)) {
            banks.add("bold")
            prefs.edit()
                .putBoolean("migrated_bold_v104", true)
                .putStringSet("banks", banks).apply()
        }
        return banks
    }

    private fun load(): AppSettings {
        val d = AppSettings()
        return AppSettings(
            onboardingDone = prefs.getBoolean("onboarding_done", d.onboardingDone),
            keepAlive = prefs.getBoolean("keep_alive", d.keepAlive),
            announcementsEnabled = prefs.getBoolean("announce", d.announcementsEnabled),
            chorusEnabled = prefs.getBoolean("chorus", d.chorusEnabled),
            volume = prefs.getInt("volume", d.volume),
            voiceGender = runCatching {
                // An unknown or renamed stored name makes valueOf throw, and the default voice is
                // used instead.
                VoiceGender.valueOf(prefs.getString("voice_gender", d.voiceGender.name)!!)
            }.getOrDefault(d.voiceGender),
            mode = runCatching {
                AnnounceMode.valueOf(prefs.getString("mode", d.mode.name)!!)
            }.getOrDefault(d.mode),
            sayBankName = prefs.getBoolean("say_bank", d.sayBankName),
            quietHoursEnabled = prefs.getBoolean("quiet", d.quietHoursEnabled),
            quietStartMinute = prefs.getInt("quiet_start", d.quietStartMinute),
            quietEndMinute = prefs.getInt("quiet_end", d.quietEndMinute),
            enabledBanks = loadBanks(d.enabledBanks),
            // Cada entrada se guarda como "paquete|nombre".
            customApps = prefs.getStringSet("custom_apps", emptySet())!!.mapNotNull {
                // The text is split at the first '|' only, so the name may itself contain '|'.
                // Entries without a package before '|' are dropped. Duplicate packages keep the
                // last one.
                val i = it.indexOf('|'); if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
            }.toMap(),
            categories = Category.entries.associateWith { cat ->
                val def = d.category(cat)
                // Every Category gets an entry. Any missing keys fall back to that category's
                // defaults.
                CategorySettings(
                    enabled = prefs.getBoolean("cat_${cat.id}_enabled", def.enabled),
                    announce = prefs.getBoolean("cat_${cat.id}_announce", def.announce),
                    sayAmount = prefs.getBoolean("cat_${cat.id}_amount", def.sayAmount),
                )
            },
        )
    }

    private fun save(s: AppSettings) {
        // All keys are written through one editor and applied once.
        prefs.edit().apply {
            putBoolean("onboarding_done", s.onboardingDone)
            putBoolean("keep_alive", s.keepAlive)
            putBoolean("announce", s.announcementsEnabled)
            putBoolean("chorus", s.chorusEnabled)
            putInt("volume", s.volume)
            putString("voice_gender", s.voiceGender.name)
            putString("mode", s.mode.name)
            putBoolean("say_bank", s.sayBankName)
            putBoolean("quiet", s.quietHoursEnabled)
            putInt("quiet_start", s.quietStartMinute)
            putInt("quiet_end", s.quietEndMinute)
            putStringSet("banks", s.enabledBanks)
            // A set saved by this version already went through the bold migration, so it keeps
            // the user's choice on the next load.
            putBoolean("migrated_bold_v104", true)
            putStringSet("custom_apps", s.customApps.map { "${it.key}|${it.value}" }.toSet())
            // Only categories present in the map are written; stored values for any others are
            // left as they were.
            s.categories.forEach { (cat, cfg) ->
                putBoolean("cat_${cat.id}_enabled", cfg.enabled)
                putBoolean("cat_${cat.id}_announce", cfg.announce)
                putBoolean("cat_${cat.id}_amount", cfg.sayAmount)
            }
            apply()
        }
    }
}
