/*
 * Holds one detected money movement as an immutable record, with bank and category labels, an
 * optional amount in cents (COP by default), timestamps, a content hash, announce status and a
 * sync state starting as LOCAL_ONLY.
 */
package com.valdavio.alertapagos.data

/**
 * As a data class, equality compares every field, and copy() is the way to get an updated status.
 */
data class MovementEntity(
    val id: String,
    val businessId: String,
    val deviceId: String,
    val packageName: String,
    val bankId: String,
    val bankName: String,
    val category: String,
    val direction: String,
    val amountCents: Long?,
    val currency: String = "COP",
    val reference: String?,
    val confidence: String,
    val title: String?,
    val text: String?,
    val analysisNotes: String,
    val postedAt: Long,
    val detectedAt: Long,
    val whenTime: Long,
    val notificationKey: String?,
    val contentHash: String,
    val announceStatus: String,
    val announceText: String?,
    val isSimulated: Boolean,
    // estado de sincronización
    val syncState: String = "LOCAL_ONLY",
    // momento en que empezó el speak; null si no hay
    val speakStartedAt: Long? = null
)
