/*
 * A sealed hierarchy of ingestion outcomes, so a `when` over ProcessResult can cover every case
 * without an else branch.
 */
package com.valdavio.alertapagos.service

import com.valdavio.alertapagos.core.model.AnnounceStatus
import com.valdavio.alertapagos.core.model.ParsedMovement

/** Qué pasó con una notificación al ingerirla. */
sealed class ProcessResult {
    /**
     * Carries the new record's id along with its parsed movement and announcement status.
     */
    data class Stored(
        val id: String,
        val parsed: ParsedMovement,
        val status: AnnounceStatus,
    ) : ProcessResult()

    data class Duplicate(val reason: String) : ProcessResult()

    data class Ignored(val reason: String) : ProcessResult()
}
