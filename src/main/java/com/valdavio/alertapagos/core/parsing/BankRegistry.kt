package com.valdavio.alertapagos.core.parsing

/**
 * Registro de parsers disponibles.
 *
 * - [builtIn]: los bancos preinstalados (Nequi, Bancolombia, Davivienda, Bold).
 * - [byId] y [forPackage]: búsqueda entre los incorporados.
 * - [resolve]: elige el parser para *procesar* una notificación entrante.
 */
object BankRegistry {

    val builtIn: List<BankParser> = listOf(
        NequiParser,
        BancolombiaParser,
        DaviviendaParser,
        BoldParser,
    )

    /** Parser por identificador de banco. */
    fun byId(id: String): BankParser? = builtIn.firstOrNull { it.bankId == id }

    /** Parser por paquete de app conocido (sin importar si está habilitado). */
    fun forPackage(pkg: String): BankParser? =
        builtIn.firstOrNull { pkg in it.knownPackages }

    /**
     * Elige el parser para una notificación entrante de [pkg].
     *
     * - Bancos conocidos: solo se procesan si el banco está habilitado; si no → null.
     * - Apps de SMS: van a Bold, solo si Bold está habilitado.
     * - Apps agregadas por el usuario ([customApps], paquete → etiqueta): si la
     *   etiqueta o el paquete nombran un banco conocido se usa su parser vía
     *   [MappedParser]; si no, [GenericParser].
     * - Cualquier otra app → null.
     */
    fun resolve(
        pkg: String,
        enabledBankIds: Set<String>,
        customApps: Map<String, String>,
    ): BankParser? {
        // Checked first: a built-in bank's package never reaches customApps, and when that bank is
        // disabled the result is null, not a GenericParser.
        forPackage(pkg)?.let { parser ->
            return if (parser.bankId in enabledBankIds) parser else null
        }
        // Runs before customApps, so an SMS app the user also added still goes only to Bold or
        // nowhere.
        if (SmsApps.isSmsApp(pkg)) {
            return if ("bold" in enabledBankIds) BoldParser else null
        }
        // Custom apps are not filtered by enabledBankIds, even when mapped to a built-in bank's
        // rules. The first matching name wins: a label naming both nequi and bold maps to Nequi.
        customApps[pkg]?.let { label ->
            val key = TextNormalizer.normalize("$label $pkg")
            // Una app que nombra un banco conocido reutiliza sus reglas;
            // MappedParser conserva el paquete y la etiqueta propios.
            val involved = when {
                "nequi" in key -> NequiParser
                "bancolombia" in key -> BancolombiaParser
                "davivienda" in key || "daviplata" in key -> DaviviendaParser
                "bold" in key -> BoldParser
                else -> null
            }
            return if (involved != null) MappedParser(involved, pkg, label)
            else GenericParser(pkg, label)
        }
        return null
    }
}
