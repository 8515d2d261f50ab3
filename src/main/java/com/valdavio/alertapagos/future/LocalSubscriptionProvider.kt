package com.valdavio.alertapagos.future

/** Proveedor local: siempre devuelve el plan gratuito. */
object LocalSubscriptionProvider : SubscriptionProvider {
    /**
     * This never changes, whatever is stored.
     */
    override fun currentPlan(): Plan = Plan.LOCAL_FREE
}
