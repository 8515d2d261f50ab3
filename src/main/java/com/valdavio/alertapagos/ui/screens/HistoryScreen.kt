/*
 * Shows a history of stored movements, filtered in memory by bank, date window, direction and
 * category. HistoryScreen collects every movement from the database as state and keeps one
 * HistoryFilter in state. It recomputes the visible list through applyFilter only when either of
 * those changes. Each chip replaces the filter with a modified copy, which triggers that
 * recomputation. The screen then shows the count and the in/out totals above a lazy list whose
 * rows open a detail view by movement id.
 */
package com.valdavio.alertapagos.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Direction
import com.valdavio.alertapagos.data.MovementEntity
import com.valdavio.alertapagos.ui.Fmt
import com.valdavio.alertapagos.ui.MovementRow
import com.valdavio.alertapagos.ui.ScreenScaffold
import com.valdavio.alertapagos.ui.rememberApp
import java.util.Calendar

/** Aplica filtros en memoria sobre la lista de movimientos. */
fun applyFilter(list: List<MovementEntity>, f: HistoryFilter, now: Long = System.currentTimeMillis()): List<MovementEntity> {
    // Midnight at the start of now's day in the device's default time zone; every date window is
    // anchored here.
    val startOfToday = Calendar.getInstance().apply {
        timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    val dayMs = 24 * 60 * 60 * 1000L
    // Worked example: with startOfToday = D, WEEK keeps D - 6*dayMs onward, covering today plus
    // six earlier days. MONTH likewise keeps thirty days. YESTERDAY is half-open, [D - dayMs, D).
    // TODAY, WEEK and MONTH have no upper bound, so timestamps later than now also pass.
    val range = when (f.date) {
        DateFilter.ALL -> LongRange(Long.MIN_VALUE, Long.MAX_VALUE)
        DateFilter.TODAY -> LongRange(startOfToday, Long.MAX_VALUE)
        DateFilter.YESTERDAY -> (startOfToday - dayMs) until startOfToday
        DateFilter.WEEK -> LongRange(startOfToday - 6 * dayMs, Long.MAX_VALUE)
        DateFilter.MONTH -> LongRange(startOfToday - 29 * dayMs, Long.MAX_VALUE)
    }
    // A movement is kept only if all four conditions hold, and a null filter field means no
    // restriction. Direction and category are compared as stored strings: the enum name and the
    // category id.
    return list.filter { m ->
        (f.bankId == null || m.bankId == f.bankId) &&
        m.postedAt in range &&
        (f.direction == null || m.direction == f.direction.name) &&
        (f.category == null || m.category == f.category.id)
    }
}

@Composable
fun HistoryScreen(onBack: () -> Unit, openDetail: (String) -> Unit) {
    val app = rememberApp()
    // Starts as an empty list until the first emission, so the empty-filter message can show
    // briefly.
    val all by app.db.movements().observeAll().collectAsState(initial = emptyList())
    var filter by remember { mutableStateOf(HistoryFilter()) }
    // Recomputed only when the list or the filter changes, so the current time that anchors the
    // date windows is read again only then.
    val filtered = remember(all, filter) { applyFilter(all, filter) }
    // Distinct (bankId, bankName) pairs; a bank stored with different names in different movements
    // yields one entry per name.
    val banks = remember(all) { all.map { it.bankId to it.bankName }.distinct() }

    ScreenScaffold("Historial", onBack = onBack) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            // The chip label is the name of the chosen bank; the leading null option removes the
            // bank restriction.
            DropChip("Banco", banks.firstOrNull { it.first == filter.bankId }?.second,
                listOf<Pair<String?, String>>(null to "Todos") + banks) { filter = filter.copy(bankId = it) }
            // ALL counts as no selection, so this chip renders unselected with its plain label.
            DropChip("Fecha", if (filter.date == DateFilter.ALL) null else filter.date.label,
                DateFilter.entries.map { it to it.label }) { filter = filter.copy(date = it) }
            DropChip("Tipo", filter.category?.label,
                listOf<Pair<Category?, String>>(null to "Todos") + Category.entries.map { it to it.label }) { filter = filter.copy(category = it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = filter.direction == null, onClick = { filter = filter.copy(direction = null) }, label = { Text("Todos") })
            FilterChip(selected = filter.direction == Direction.IN, onClick = { filter = filter.copy(direction = Direction.IN) }, label = { Text("Entradas") })
            FilterChip(selected = filter.direction == Direction.OUT, onClick = { filter = filter.copy(direction = Direction.OUT) }, label = { Text("Salidas") })
        }
        // Movements whose amount is null add zero to the totals but are still counted in the
        // movement total.
        val totalIn = filtered.filter { it.direction == Direction.IN.name }.sumOf { it.amountCents ?: 0L }
        val totalOut = filtered.filter { it.direction == Direction.OUT.name }.sumOf { it.amountCents ?: 0L }
        Text("${filtered.size} movimientos · Entradas ${Fmt.amount(totalIn)} · Salidas ${Fmt.amount(totalOut)}",
            modifier = Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodyMedium)
        Text(
            "Sumas de importes identificados en notificaciones (no es un saldo oficial).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        if (filtered.isEmpty()) Text("No hay movimientos con estos filtros.", modifier = Modifier.padding(top = 24.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying rows by movement id keeps each row's remembered state attached to its
            // movement when filtering changes positions.
            items(filtered.size, key = { filtered[it].id }) { i ->
                val m = filtered[i]
                // Remembers the click lambda per movement so MovementRow receives the same
                // callback across recompositions.
                val open = remember(openDetail, m) { { openDetail(m.id) } }
                MovementRow(m, open)
                HorizontalDivider()
            }
        }
    }
}

@Composable
fun <T> DropChip(label: String, selected: String?, options: List<Pair<T, String>>, onPick: (T) -> Unit) {
    // Each DropChip keeps its own open flag, so only the tapped chip's menu expands.
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = selected != null,
            onClick = { open = true },
            label = { Text(if (selected != null) "$label: $selected" else label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) }
        )
        // Picking an option calls onPick and then closes the menu; dismissing it closes the menu
        // without a pick.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (v, l) ->
                DropdownMenuItem(text = { Text(l) }, onClick = { onPick(v); open = false })
            }
        }
    }
}
