/*
 * Abstracts where the app's current Plan comes from; LocalSubscriptionProvider always returns
 * LOCAL_FREE.
 */
package com.valdavio.alertapagos.future

interface SubscriptionProvider {
    fun currentPlan(): Plan
}
