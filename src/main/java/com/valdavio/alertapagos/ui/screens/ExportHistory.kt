package com.valdavio.alertapagos.ui.screens

import android.content.Context
import android.content.Intent
import com.valdavio.alertapagos.ValdavioApp
import com.valdavio.alertapagos.core.model.Category
import com.valdavio.alertapagos.core.model.Confidence
import com.valdavio.alertapagos.core.model.Direction
import kotlinx.coroutines.flow.first

/**
 * Export the movement history as CSV and share it through a chooser.
 */
suspend fun exportHistory(app: ValdavioApp, ctx: Context) {
    // Takes one snapshot of the flow; collecting it would never finish.
    val all = app.db.movements().observeAll().first()
    val sb = StringBuilder("id,fecha_ms,banco,categoria,direccion,importe_cop,referencia,confianza,simulado\n")
    all.forEach { m ->
        val bank = m.bankName
        val cat = Category.fromId(m.category).label
        // Unknown direction names are written as stored instead of aborting the export.
        val dir = runCatching { Direction.valueOf(m.direction).label }.getOrDefault(m.direction)
        // Cents become whole units plus a two-digit fraction, e.g. 12345 gives "123.45"; a missing
        // amount leaves the field empty.
        val amt = m.amountCents?.let { "%d.%02d".format(it / 100, it % 100) } ?: ""
        val ref = m.reference ?: ""
        val conf = Confidence.fromName(m.confidence).label
        // Each field is quoted, with inner quotes doubled, so commas and quotes inside bank names
        // or references stay in one column.
        sb.append(listOf(m.id, m.postedAt, bank, cat, dir, amt, ref, conf, m.isSimulated)
            .joinToString(",") { "\"${it.toString().replace("\"", "\"\"")}\"" }).append('\n')
    }
    val csv = sb.toString()
    val intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Historial SuenaPlata")
            .putExtra(Intent.EXTRA_TEXT, csv),
        "Exportar historial"
    )
    ctx.startActivity(intent)
}
