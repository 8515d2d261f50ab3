package com.valdavio.alertapagos.future

import com.valdavio.alertapagos.data.MovementEntity

/**
 * Punto de extensión para empujar movimientos a un servidor.
 */
interface SyncGateway {
    /**
     * Implementations report delivery failure through Result rather than by throwing.
     */
    suspend fun push(movements: List<MovementEntity>): Result<Unit>
}
