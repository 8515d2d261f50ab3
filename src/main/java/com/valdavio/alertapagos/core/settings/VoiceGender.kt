/*
 * Two voice options, each carrying a label and a shorter assistant name.
 */
package com.valdavio.alertapagos.core.settings

enum class VoiceGender(val label: String, val assistantName: String) {
    FEMALE("Sofía (mujer)", "Sofía"),
    MALE("Mateo (hombre)", "Mateo")
}
