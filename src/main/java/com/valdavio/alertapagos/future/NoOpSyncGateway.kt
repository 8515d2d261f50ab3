package com.valdavio.alertapagos.future

import com.valdavio.alertapagos.data.MovementEntity

/** Implementación que no envía nada y siempre responde con éxito. */
object NoOpSyncGateway : SyncGateway {
    /**
     * Nothing is sent, so callers cannot tell a discarded push from a delivered one.
     */
    override suspend fun push(movements: List<MovementEntity>) = Result.success(Unit)
}
