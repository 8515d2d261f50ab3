/*
 * Runs every entry of SampleNotifications through the parser of its bank and compares a one-line
 * summary of the result with the expectation keyed by the sample's label. The summary is either
 * "ignored" or category, direction and amount in cents, with "companion" added for
 * confirmation-only movements, so one string comparison covers every outcome.
 */
package com.valdavio.alertapagos.core.parsing

import com.valdavio.alertapagos.core.model.RawNotification
import org.junit.Assert.assertEquals
import org.junit.Test

class SampleNotificationsTest {

    /** label -> "CATEGORY DIRECTION amountCents [companion]", or "ignored". */
    private val expected = mapOf(
        "Nequi REAL · te envió 1000" to "TRANSFER_RECEIVED IN 100000",
        "Nequi REAL · envío de plata exitoso" to "PURCHASE_PAYMENT OUT 100000",
        "Nequi REAL · tu plata llegó (sin voz)" to "PURCHASE_PAYMENT OUT null companion",
        "Nequi · transferencia recibida" to "TRANSFER_RECEIVED IN 5000000",
        "Nequi · pago QR recibido" to "QR_PAYMENT_RECEIVED IN 8500000",
        "Nequi · envío de plata" to "PURCHASE_PAYMENT OUT 2000000",
        "Bancolombia · transferencia" to "TRANSFER_RECEIVED IN 125000050",
        "Bancolombia · compra" to "PURCHASE_PAYMENT OUT 4590000",
        "Bancolombia · retiro" to "WITHDRAWAL OUT 20000000",
        "Davivienda · abono" to "TRANSFER_RECEIVED IN 12000000",
        "Davivienda · consignación" to "DEPOSIT IN 30000000",
        "Davivienda · devolución" to "REFUND IN 3500000",
        "Davivienda · alerta de saldo" to "BALANCE_ALERT UNKNOWN 1250000",
        "Ambiguo · sin importe" to "OTHER UNKNOWN null",
        "Ambiguo · dos importes" to "OTHER UNKNOWN null",
        "Código OTP (se ignora)" to "ignored",
        "Bold REAL · recibido \$1.000" to "TRANSFER_RECEIVED IN 100000",
        "Bold REAL · recibido \$33.000" to "TRANSFER_RECEIVED IN 3300000",
        "Bold REAL · envío \$3.800 (salida)" to "PURCHASE_PAYMENT OUT 380000",
        "Bold REAL · ingreso a cuenta (se ignora)" to "ignored",
    )

    @Test
    fun everySampleEndsAsItsLabelSays() {
        // Comparing the label sets first means a sample without an expectation, or an expectation
        // without a sample, fails here instead of being passed over by the loop.
        assertEquals(expected.keys, SampleNotifications.all.map { it.label }.toSet())
        for (s in SampleNotifications.all) {
            // The same package and fields the diagnostics screen sends.
            val parser = BankRegistry.byId(s.bankId)!!
            val m = parser.parse(RawNotification(parser.knownPackages.first(), s.title, s.text, postedAt = 0L))
            // A missing amount prints as "null" through toString, which is why the ambiguous
            // samples expect "OTHER UNKNOWN null". listOfNotNull drops the companion word when
            // confirmationOnly is false.
            val got = if (m.ignored) "ignored" else listOfNotNull(
                m.category.name, m.direction.name, m.amountCents.toString(),
                "companion".takeIf { m.confirmationOnly },
            ).joinToString(" ")
            // The label is the failure message, so a mismatch names the sample that broke.
            assertEquals(s.label, expected[s.label], got)
        }
    }
}
