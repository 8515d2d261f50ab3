/*
 * Wraps one suspending database call, so callers must run it inside a coroutine.
 */
package com.valdavio.alertapagos.ui.screens

import com.valdavio.alertapagos.ValdavioApp

/**
 * Delete all simulated movements.
 */
suspend fun deleteSimulatedMovements(app: ValdavioApp) {
    app.db.movements().deleteSimulated()
}
