package com.valdavio.alertapagos.core.money

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AmountParserTest {

    private fun cents(text: String) = AmountParser.selectMovementAmount(text).cents

    @Test
    fun currencyMarkedAmountsInColombianFormat() {
        assertEquals(5_000_000L, cents("Recibiste \$50.000 de JUAN"))
        assertEquals(10_979_777L, cents("Pago por \$ 109.797,77 aprobado"))
        assertEquals(125_000_050L, cents("Transferencia por \$1.250.000,50 de MARIA"))
        assertEquals(12_000_000L, cents("transferencia a su cuenta por COP 120000."))
        assertEquals(7_000_000L, cents("Te llegaron 70.000 pesos"))
        assertEquals(70L, cents("Abono por \$0,70"))
        // Dates, times, card endings and phone numbers are not amounts.
        assertTrue(AmountParser.findAll("cuenta *1234 el 21/11/2026 a las 10:15. Inquietudes al 018000931987").isEmpty())
    }

    @Test
    fun plainNumberOnlyAfterAMovementWord() {
        val s = AmountParser.selectMovementAmount("SOFIA RAMOS te envió 1000, ¡lo mejor!")
        assertEquals(100_000L, s.cents)
        assertTrue(s.fromPlainNumber)
        // A marked amount wins over a plain one.
        assertEquals(3_000_000L, cents("te enviaron 25.000 · total \$30.000"))
        // Under ten pesos is a stray digit, not an amount.
        assertNull(cents("te envio 5 saludos"))
    }

    @Test
    fun balanceIsLeftOutAndTwoAmountsGiveNone() {
        val s = AmountParser.selectMovementAmount(
            "Se realizó una transferencia a su cuenta por COP 120000. Saldo disponible \$1.530.000."
        )
        assertEquals(12_000_000L, s.cents)
        assertEquals(153_000_000L, s.balanceCents)
        // A comma also ends the clause the balance word belongs to.
        assertEquals(2_000_000L, cents("Saldo \$900, te enviaron \$20.000"))
        // A label and its number after a colon are one clause.
        assertEquals(5_000_000L, cents("Recibiste \$50.000 de JUAN. Saldo: \$320.000"))
        // A name that only contains a fee word is no fee.
        assertEquals(5_000_000L, cents("Pagaste en TIENDA OLIVA \$50.000"))

        val two = AmountParser.selectMovementAmount("Movimiento por \$50.000 y \$70.000 en tu cuenta.")
        assertNull(two.cents)
        assertTrue(two.ambiguous)
        val same = AmountParser.selectMovementAmount("Compra por \$50.000. Total \$50.000")
        assertEquals(5_000_000L, same.cents)
        assertFalse(same.ambiguous)
    }
}
