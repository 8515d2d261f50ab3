package com.valdavio.alertapagos.core.parsing

/**
 * Paquetes de apps de mensajería SMS/MMS.
 */
object SmsApps {

    val packages: Set<String> = setOf(
        "com.google.android.apps.messaging", // Messages (Google/Pixel)
        "com.android.mms",
        "com.android.messaging",
        "com.samsung.android.messaging",     // Samsung
        "com.transsion.messaging",           // Infinix / Tecno / Itel (XOS)
        "com.transsion.mms",
        "com.motorola.messaging",
        "com.huawei.mms",
        "com.sonyericsson.conversations",
        "com.sonymobile.conversations",
        "com.coloros.mms",                   // Oppo / Realme (ColorOS)
        "com.oplus.mms",
        "com.oneplus.mms"
    )

    /**
     * Exact, case-sensitive package match. A messaging app whose package is missing from packages
     * is not treated as an SMS source.
     */
    fun isSmsApp(pkg: String): Boolean = pkg in packages
}
