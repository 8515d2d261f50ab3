/*
 * Builds a settings screen that controls which apps' notifications are accepted: built-in bank
 * parsers with on/off switches, user-authorized packages that can be removed, packages that
 * recently posted notifications, and installed launcher apps that can be authorized. Settings and
 * recent packages are collected as state, so every write made through app.settings.update redraws
 * the list. Each write copies AppSettings with one field changed: enabledBanks for the switches,
 * or customApps, a package-to-label map, for adding and removing. Packages already authorized or
 * already handled by a built-in parser are left out of both suggestion lists.
 */
package com.valdavio.alertapagos.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.parsing.BankParser
import com.valdavio.alertapagos.core.parsing.BankRegistry
import com.valdavio.alertapagos.core.parsing.SmsApps
import com.valdavio.alertapagos.core.settings.AppSettings
import com.valdavio.alertapagos.service.ListenerState
import com.valdavio.alertapagos.ui.Fmt
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.rememberApp

/**
 * Apps bancarias reconocidas y apps adicionales autorizadas.
 */
@Composable
fun BanksScreen(onBack: () -> Unit) =
    RequireOwner(title = "Apps bancarias", onBack = onBack) {
        val app = rememberApp()
        val context = LocalContext.current
        // Collected as Compose state, so each settings.update below recomposes the screen with the
        // new enabledBanks and customApps.
        val settings by app.settings.settings.collectAsState()
        val recentPackages by ListenerState.recentPackages.collectAsState()
        // Both text fields keep their contents only in composition state; nothing here is written
        // to settings until a button is pressed.
        var extraPackage by remember { mutableStateOf("") }
        var appQuery by remember { mutableStateOf("") }
        // Computed once per composition lifetime, so apps installed or removed while the screen is
        // open appear only after it is rebuilt; the query asks the package manager for every
        // activity that shows in the launcher.
        val launcherApps = remember {
            // Drops this app's own package, keeps the first label per package when an app has
            // several launcher activities, and sorts by package name rather than by label.
            context.packageManager
                .queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                    0,
                )
                .map { resolved ->
                    resolved.activityInfo.packageName to resolved.loadLabel(context.packageManager).toString()
                }
                .filter { it.first != context.packageName }
                .distinctBy { it.first }
                .sortedBy { it.first }
        }

        ScreenScaffold(title = "Aplicaciones bancarias", onBack = onBack) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    SectionCard(title = "Bancos con análisis propio") {
                        // One row per built-in parser; the switch state comes only from whether
                        // its bankId is in enabledBanks, not from whether the app is installed.
                        BankRegistry.builtIn.forEach { parser ->
                            val enabled = settings.enabledBanks.contains(parser.bankId)
                            // For the parser with bankId "bold", finding any known SMS app package
                            // also counts as installed, because its detail text says it reads SMS
                            // rather than an app notification.
                            val installed =
                                if (parser.bankId == "bold") {
                                    parser.knownPackages.any { it.isInstalled(context) } ||
                                        SmsApps.packages.any { it.isInstalled(context) }
                                } else {
                                    parser.knownPackages.any { it.isInstalled(context) }
                                }
                            // Other parsers show their install status followed by all their known
                            // packages joined with commas.
                            val detail = when {
                                parser.bankId == "bold" ->
                                    "Por SMS (número 890412). Solo se leen los SMS de Bold, no los demás." +
                                        if (installed) " · App de mensajes encontrada"
                                        else " · No se detectó la app de mensajes"
                                else ->
                                    (if (installed) "Instalada" else "No encontrada en este teléfono") +
                                        " · " + parser.knownPackages.joinToString()
                            }
                            ListItem(
                                headlineContent = {
                                    Text(parser.displayName, style = MaterialTheme.typography.titleMedium)
                                },
                                supportingContent = { Text(detail) },
                                trailingContent = {
                                    Switch(
                                        checked = enabled,
                                        onCheckedChange = { on ->
                                            app.settings.update { it.withBankEnabled(parser, on) }
                                        },
                                    )
                                },
                            )
                        }
                    }
                }

                if (settings.customApps.isNotEmpty()) {
                    item {
                        SectionCard(title = "Otras apps autorizadas") {
                            // customApps is destructured as package and label, and each entry gets
                            // a delete button.
                            settings.customApps.forEach { (pkg, label) ->
                                ListItem(
                                    headlineContent = { Text(label) },
                                    supportingContent = { Text(pkg) },
                                    trailingContent = {
                                        IconButton(onClick = {
                                            app.settings.update {
                                                // Removing by key drops the whole entry; removing a
                                                // package that is no longer present leaves the map
                                                // unchanged.
                                                it.copy(customApps = it.customApps - pkg)
                                            }
                                        }) { Icon(Icons.Filled.Delete, contentDescription = "Quitar") }
                                    },
                                )
                            }
                        }
                    }
                }

                // This section is shown only when the listener has seen at least one package; it
                // can still render empty after filtering.
                if (recentPackages.isNotEmpty()) {
                    item {
                        SectionCard(title = "Apps que notificaron recientemente") {
                            Text(
                                "Útil para identificar el nombre real del paquete de tu banco.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Hides packages already authorized or matched by a parser, then keeps
                            // at most 8, in the order recentPackages provides them.
                            recentPackages
                                .filter { (pkg, _) ->
                                    !settings.customApps.containsKey(pkg) && BankRegistry.forPackage(pkg) == null
                                }
                                .take(8)
                                .forEach { (pkg, time) ->
                                    ListItem(
                                        headlineContent = { Text(pkg) },
                                        supportingContent = { Text(Fmt.dateTime(time)) },
                                        trailingContent = {
                                            TextButton(onClick = {
                                                addSuggested(pkg, launcherApps, app)
                                            }) { Text("Usar") }
                                        },
                                    )
                                }
                        }
                    }
                }

                item {
                    SectionCard(title = "Agregar otra app") {
                        // Filters the launcher suggestion list further down and is rechecked on
                        // every keystroke.
                        OutlinedTextField(
                            value = appQuery,
                            onValueChange = { appQuery = it },
                            label = { Text("Buscar app por nombre o paquete") },
                            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            // Trimmed on every change, so leading and trailing spaces never reach
                            // the stored package name.
                            OutlinedTextField(
                                value = extraPackage,
                                onValueChange = { extraPackage = it.trim() },
                                label = { Text("Nombre del paquete, ej. com.banco.ejemplo") },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                            )
                            // A typed value is accepted only if it contains a dot, e.g.
                            // "com.banco.ejemplo" is added but "banco" is ignored; the package
                            // name is also used as its label, and it is not checked against
                            // installed apps.
                            TextButton(onClick = {
                                if (extraPackage.contains('.')) {
                                    addCustomApp(
                                        app = app,
                                        packageName = extraPackage,
                                        label = extraPackage,
                                    )
                                    // Cleared only after a successful add, so a rejected value
                                    // stays in the field for editing.
                                    extraPackage = ""
                                }
                            }) { Text("Agregar") }
                        }
                    }
                }

                // Keeps launcher apps that are neither authorized nor parser-handled and whose
                // label or package contains the query, ignoring case; e.g. query "banco" matches
                // the label "Mi Banco". Shows up to 30 with an empty query and up to 200 while
                // searching.
                items(
                    launcherApps
                        .filter { (pkg, label) ->
                            !settings.customApps.containsKey(pkg) &&
                                BankRegistry.forPackage(pkg) == null &&
                                (
                                    appQuery.isBlank() ||
                                        label.contains(appQuery, ignoreCase = true) ||
                                        pkg.contains(appQuery, ignoreCase = true)
                                    )
                        }
                        .take(if (appQuery.isBlank()) 30 else 200),
                    key = { it.first },
                ) { suggestion ->
                    ListItem(
                        headlineContent = { Text(suggestion.second) },
                        supportingContent = { Text(suggestion.first) },
                        trailingContent = {
                            TextButton(onClick = {
                                addCustomApp(
                                    app = app,
                                    packageName = suggestion.first,
                                    label = suggestion.second,
                                )
                            }) { Text("Autorizar") }
                        },
                    )
                }
            }
        }
    }

/**
 * Adds the bankId when switching on and removes it when switching off; every other field is copied
 * unchanged.
 */
private fun AppSettings.withBankEnabled(parser: BankParser, enabled: Boolean): AppSettings =
    copy(
        enabledBanks = if (enabled) enabledBanks + parser.bankId else enabledBanks - parser.bankId,
    )

private fun addCustomApp(app: ValdavioApp, packageName: String, label: String) {
    // customApps + pair replaces the label when the package is already a key, so authorizing the
    // same package twice keeps one entry with the newest label.
    app.settings.update {
        it.copy(customApps = it.customApps + (packageName to label))
    }
}

// Uses the launcher label when the package is known, otherwise the package name itself.
private fun addSuggested(
    packageName: String,
    launcherApps: List<Pair<String, String>>,
    app: ValdavioApp,
) {
    // Searches the launcher list captured when the screen was built, so a package installed after
    // that is stored under its package name.
    addCustomApp(
        app = app,
        packageName = packageName,
        label = launcherApps.firstOrNull { it.first == packageName }?.second ?: packageName,
    )
}

/**
 * getPackageInfo throws when the package is not found; runCatching turns that exception, or any
 * other one, into false.
 */
private fun String.isInstalled(context: Context): Boolean =
    runCatching { context.packageManager.getPackageInfo(this, 0) }.isSuccess
