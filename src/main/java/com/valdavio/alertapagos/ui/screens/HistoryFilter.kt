package com.valdavio.alertapagos.ui.screens

import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Direction

/** Filtros del historial. */
data class HistoryFilter(
    val bankId: String? = null,
    val date: DateFilter = DateFilter.ALL,
    val direction: Direction? = null,
    val category: Category? = null,
)
