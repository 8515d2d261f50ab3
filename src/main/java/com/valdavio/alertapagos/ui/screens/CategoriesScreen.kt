package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.core.announce.Segment
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.settings.CategorySettings
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.SectionCard
import com.valdavio.alertapagos.ui.rememberApp
import kotlinx.coroutines.launch

/** Por categoría: si se detecta y guarda, si se anuncia y si se dice el importe. */
@Composable
fun CategoriesScreen(onBack: () -> Unit) = RequireOwner("Categorías", onBack) {
    val app = rememberApp()
    val scope = rememberCoroutineScope()
    val settings by app.settings.settings.collectAsState()

    fun change(cat: Category, f: (CategorySettings) -> CategorySettings) =
        app.settings.update { s -> s.copy(categories = s.categories + (cat to f(s.category(cat)))) }

    ScreenScaffold("Categorías de movimientos", onBack) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(Category.entries) { cat ->
                val c = settings.category(cat)
                SectionCard {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(cat.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        // Escuchar la frase con la que Sofía anuncia esta categoría.
                        IconButton(onClick = {
                            scope.launch { app.voice.play(listOf(Segment.Clip(cat.phraseId)), app.settings.current.volume, "categoría ${cat.id}") }
                        }, content = probarIcon)
                    }
                    SwitchRow("Detectar y guardar", c.enabled) { v -> change(cat) { it.copy(enabled = v) } }
                    SwitchRow("Anunciar en voz alta", c.announce) { v -> change(cat) { it.copy(announce = v) } }
                    SwitchRow("Decir el importe", c.sayAmount) { v -> change(cat) { it.copy(sayAmount = v) } }
                }
            }
            item(content = spacerItem)
        }
    }
}
