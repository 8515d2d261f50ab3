/*
 * Turns one incoming notification into a stored movement and a spoken announcement, for both real
 * and simulated input. process runs a fixed pipeline: pick a parser, parse, drop disabled
 * categories, then check for duplicates against database rows and an in-memory deque under a
 * mutex. If the notification is new it inserts a PENDING row, then either marks the row as a
 * silent companion of a recent send or runs the announcement gates and plays the voice. The row is
 * then updated with the final status and text, plus the speech start time when one is reported.
 * Each exit logs through the injected log function and returns a ProcessResult variant.
 */
package com.valdavio.alertapagos.service

import android.util.Log

import com.valdavio.alertapagos.core.announce.AnnouncementBuilder
import com.valdavio.alertapagos.core.dedup.Deduplicator
import com.valdavio.alertapagos.core.dedup.Fingerprint
import com.valdavio.alertapagos.core.model.AnnounceStatus
import com.valdavio.alertapagos.core.model.RawNotification
import com.valdavio.alertapagos.core.parsing.BankRegistry
import com.valdavio.alertapagos.core.parsing.GenericParser
import com.valdavio.alertapagos.core.settings.ChorusPolicy
import com.valdavio.alertapagos.data.AppDatabase
import com.valdavio.alertapagos.data.MovementEntity
import com.valdavio.alertapagos.data.SettingsRepository
import com.valdavio.alertapagos.license.LicenseState
import com.valdavio.alertapagos.voice.PlayResult
import com.valdavio.alertapagos.voice.SofiaVoice

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Parsea → deduplica → persiste → anuncia.
 * Único punto de entrada tanto para notificaciones reales como simuladas.
 */
class NotificationProcessor(
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val voice: SofiaVoice,
    private val log: suspend (tag: String, message: String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val licenseAllowed: () -> Boolean = { true },
    private val licenseState: () -> LicenseState = { LicenseState.ACTIVE }
) {

    // Serializa la deduplicación: dos notificaciones concurrentes nunca se
    // cuelan ambas como "nuevas".
    private val dedupLock = Mutex()

    // Huellas recientes en memoria, además de las guardadas en la base de datos.
    private val recentMemory = ArrayDeque<Fingerprint>()

    // Checks the whitelist only: true when BankRegistry resolves the package against the current
    // enabled banks and custom apps, without the simulation fallback that process uses.
    fun isAuthorizedPackage(pkg: String): Boolean {
        val s = settings.current
        return BankRegistry.resolve(pkg, s.enabledBanks, s.customApps) != null
    }

    suspend fun process(
        raw: RawNotification,
        simulated: Boolean,
        simulatedBankId: String? = null
    ): ProcessResult {
        // One settings snapshot is read here and used for every later decision in this run.
        val s = settings.current

        // ── 1. Resolver parser (whitelist obligatoria) ──
        val parser = simulatedBankId?.let { BankRegistry.byId(it) }
            ?: BankRegistry.resolve(raw.packageName, s.enabledBanks, s.customApps)
            ?: if (simulated) GenericParser(raw.packageName, "Simulación") else null
        // Parsers are tried in order: a simulatedBankId that byId finds, then the package
        // whitelist, then a GenericParser for simulated input only. A real notification with no
        // simulatedBankId from an unresolved package therefore stops here.
        if (parser == null) {
            log("IGNORADO", "${raw.packageName}: app no autorizada")
            return ProcessResult.Ignored("App no autorizada")
        }

        // ── 2. Parsear ──
        val parsed = parser.parse(raw)
        if (parsed.ignored) {
            log("IGNORADO", "${parser.displayName}: ${parsed.notes.lastOrNull()}")
            // The parser's last note becomes the reason, with a default when there are no notes.
            return ProcessResult.Ignored(parsed.notes.lastOrNull() ?: "No es un movimiento")
        }

        // ── 3. Filtro de categoría ──
        val cat = s.category(parsed.category)
        if (!cat.enabled) {
            log("IGNORADO", "${parser.displayName}: categoría \"${parsed.category.label}\" desactivada")
            return ProcessResult.Ignored("Categoría desactivada")
        }

        // ── 4. Deduplicación ──
        val hash = Deduplicator.contentHash(raw.packageName, raw.title, raw.body)
        val fingerprint = Fingerprint(
            notificationKey = raw.notificationKey,
            contentHash = hash,
            postedAt = raw.postedAt,
            whenTime = raw.whenTime,
            reference = parsed.reference
        )
        // id and now are fixed before the lock so the insert and the later updates refer to the
        // same row and detection time.
        val id = java.util.UUID.randomUUID().toString()
        val now = clock()

        // The database lookup, the memory update and the insert all run inside one lock, so a
        // concurrent second call sees the first one's fingerprint in memory. withLock returns the
        // block's Boolean.
        val isNew = dedupLock.withLock {
            val dbCandidates = db.movements()
                .recentByHash(hash, Deduplicator.lookbackStart(raw.postedAt))
                .map {
                    Fingerprint(it.notificationKey, it.contentHash, it.postedAt, it.whenTime, it.reference)
                }
            val lookbackStart = Deduplicator.lookbackStart(raw.postedAt)
            // Memory entries get one extra minute of slack past lookbackStart. Example: with
            // lookbackStart 1_000_000, entries posted at 940_000 or later are kept.
            recentMemory.removeAll { it.postedAt < lookbackStart - 60_000 }
            val candidates = dbCandidates + recentMemory
            if (Deduplicator.isDuplicate(fingerprint, candidates)) {
                false
            } else {
                // Registrar la huella ANTES de salir del lock para que la
                // siguiente notificación concurrente ya la vea.
                recentMemory.addLast(fingerprint)
                val mainBody = raw.body
                // When both are present, the tagged subText follows the body on a new line, e.g.
                // "A\n[subText] B". When both are null, the join is empty and ifBlank stores null.
                val subText = raw.subText?.let { "[subText] $it" }
                val entity = MovementEntity(
                    id = id,
                    businessId = settings.businessId,
                    deviceId = settings.deviceId,
                    packageName = raw.packageName,
                    bankId = parser.bankId,
                    bankName = parser.displayName,
                    category = parsed.category.id,
                    direction = parsed.direction.name,
                    amountCents = parsed.amountCents,
                    reference = parsed.reference,
                    confidence = parsed.confidence.name,
                    title = raw.title,
                    text = listOfNotNull(mainBody, subText).joinToString("\n").ifBlank { null },
                    analysisNotes = parsed.notes.joinToString("\n"),
                    postedAt = raw.postedAt,
                    detectedAt = now,
                    whenTime = raw.whenTime,
                    notificationKey = raw.notificationKey,
                    contentHash = hash,
                    announceStatus = AnnounceStatus.PENDING.name,
                    announceText = null,
                    isSimulated = simulated
                )
                // The row is inserted as PENDING, and updateAnnounce later replaces that status on
                // every path that reaches an announce decision.
                db.movements().insert(entity)
                true
            }
        }
        if (!isNew) {
            log("DUPLICADO", "${parser.displayName}: aviso repetido, no se anuncia de nuevo")
            return ProcessResult.Duplicate("Mismo contenido en ventana de deduplicación")
        }
        log("GUARDADO", "${parser.displayName} · ${parsed.category.label} · ${parsed.confidence.label}" +
                if (simulated) " · SIMULADO" else "")

        // ── 4b. Confirmación de envío propio: nunca suena sola. Se anota como
        //    acompañante si no trae monto o si coincide con un envío reciente.
        if (parsed.confirmationOnly) {
            // Looks at the bank's outgoing rows posted up to two minutes before this notification,
            // passing the new row's id. A row matches when either amount is unknown or both
            // amounts are equal.
            val companionMatch = db.movements().recentOut(parser.bankId, raw.postedAt - COMPANION_WINDOW_MS, id)
                .any { it.amountCents == null || parsed.amountCents == null || it.amountCents == parsed.amountCents }
            // A confirmation with no amount is always silenced. One with an amount is silenced
            // only on a match; otherwise it falls through to a normal announcement.
            if (parsed.amountCents == null || companionMatch) {
                db.movements().updateAnnounce(id, AnnounceStatus.COMPANION.name, null)
                Log.i(
                    "ValdavioVoz",
                    "Sin voz: confirmación de envío propio (${parser.displayName})" +
                        if (companionMatch) ", acompaña a un envío de hace <2 min" else ""
                )
                log("ANUNCIO", AnnounceStatus.COMPANION.label)
                return ProcessResult.Stored(id, parsed, AnnounceStatus.COMPANION)
            }
        }

        // ── 5. Anuncio de voz ──
        val messages = AnnouncementBuilder.build(parsed, parser.displayName, s, raw.fullText)
        val plain = AnnouncementBuilder.toPlainText(messages)

        // Set by the callback given to voice.play. If play never reports a start, it stays null
        // and no speak-start update or latency log happens.
        var speakStartedAt: Long? = null
        val cal = Calendar.getInstance()
        cal.timeInMillis = clock()
        // Minutes since midnight in the device's default time zone, e.g. 22:30 gives 1350, which
        // isQuiet checks against quiet hours.
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        // The branches are checked in order, so the first gate that applies decides the status.
        // The voice plays only when no gate applies.
        val status = when {
            // Las notificaciones reales solo se anuncian con licencia activa;
            // la simulación se anuncia siempre.
            !simulated && !licenseAllowed() -> AnnounceStatus.LICENSE_INACTIVE
            !s.announcementsEnabled -> AnnounceStatus.ANNOUNCEMENTS_OFF
            !cat.announce -> AnnounceStatus.CATEGORY_MUTED
            s.isQuiet(minute) -> AnnounceStatus.QUIET_HOURS
            else -> {
                val eventKey = if (simulated) "simulado" else "movimiento"
                // El coro depende del ajuste y de la licencia (ChorusPolicy).
                val chorusOn = ChorusPolicy.shouldPlay(s.chorusEnabled, licenseState())
                // MP3-only playback and MP3 with TTS both count as ANNOUNCED.
                when (voice.play(messages, s.volume, eventKey, chorusOn) { speakStartedAt = it }) {
                    PlayResult.ALL_MP3, PlayResult.MP3_PLUS_TTS -> AnnounceStatus.ANNOUNCED
                    PlayResult.TTS_FALLBACK -> AnnounceStatus.ANNOUNCED_TTS_FALLBACK
                    PlayResult.FAILED -> AnnounceStatus.FAILED
                }
            }
        }
        // Runs for every status, including muted ones, so the announcement text is stored even
        // when nothing was spoken.
        db.movements().updateAnnounce(id, status.name, plain)
        speakStartedAt?.let { vozAt ->
            db.movements().updateSpeakStarted(id, vozAt)
            // Time from posting to the start of speech. Example: posted at 10_000 and speaking at
            // 11_500 gives 1500 ms, logged as "1.5 s". Locale.US keeps the dot as the decimal
            // separator.
            val lapMs = vozAt - raw.postedAt
            Log.i(
                "ValdavioLatencia",
                "post→voz ${lapMs} ms (detectado +${now - raw.postedAt} ms) ${parser.bankId}"
            )
            log("VELOCIDAD", "Sofía empezó a hablar ${"%.1f".format(Locale.US, lapMs / 1000.0)} s después de la notificación")
        }
        log("ANUNCIO", status.label + ": " + plain)

        return ProcessResult.Stored(id, parsed, status)
    }

    // COMPANION_WINDOW_MS is 120_000 ms, subtracted from postedAt to set the start of the window
    // for matching companion sends.
    private companion object {
        // Ventana en la que una confirmación de envío propio se empareja
        // con un envío anterior del mismo banco.
        const val COMPANION_WINDOW_MS = 2 * 60_000L
    }
}
