/*
 * Tests for Arch, a length held in inches. It is parsed from feet-inches text ("3-06") or decimal
 * feet ("3.5"), formatted in short form or in long form with prime marks, and supports arithmetic
 * and comparison regardless of the default locale's decimal sign.
 */
package tj.reynolds.rebar.units

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class ArchTest {

    @Test
    fun parsesFeetAndInches() {
        // "-6" means 0 ft 6 in, ".5" means half a foot, and "3-6.5" is 36 + 6.5 = 42.5 inches.
        val inches = mapOf("3-06" to 42.0, "3.5" to 42.0, "-6" to 6.0, ".5" to 6.0, "10" to 120.0, "3-6.5" to 42.5)
        assertEquals(inches, inches.mapValues { Arch(it.key).toInches })
    }

    @Test
    fun acceptsOnlyFeetWithOptionalInches() {
        for (valid in listOf("3-06", "3.5", "-6", ".5", "10", "3-6.5")) assertTrue(valid, Arch.isValid(valid))
        for (invalid in listOf("", "abc", "3-", "-", "3.5-6", "--6", "1 2")) assertFalse(invalid, Arch.isValid(invalid))
        // Parsing an invalid string throws TypeCastException, and the test passes only with that
        // exact type.
        try {
            Arch("3-")
            throw AssertionError("no exception")
        } catch (e: TypeCastException) {
        }
    }

    @Test
    fun formatsShortAndLong() {
        assertEquals("3-06", Arch("3.5").toShortString())
        assertEquals("3′-06″", Arch("3.5").toString())
        // Fractional inches are kept with one decimal place.
        assertEquals("3-6.5", Arch(42.5).toShortString())
        assertEquals("0-00", Arch(0).toShortString())
        // Within .02 of a whole foot counts as that foot.
        assertEquals("3-00", Arch(35.995).toShortString())
    }

    @Test
    fun arithmetic() {
        val a = Arch("3")
        val b = Arch("-6")
        assertEquals(42.0, (a + b).toInches, 0.0)
        assertEquals(30.0, (a - b).toInches, 0.0)
        assertEquals(72.0, (a * 2).toInches, 0.0)
        // Dividing an Arch by an Arch gives a plain ratio (36 / 6 = 6); dividing by a number gives
        // an Arch.
        assertEquals(6.0, a / b, 0.0)
        assertEquals(12.0, (a / 3).toInches, 0.0)
        // 10 in % 6 in = 4 in. Equality compares lengths, so "-4" equals the result.
        assertEquals(Arch("-4"), Arch("-10") % b)
        assertTrue(b < a)
        assertEquals(Arch("0-06"), b)
    }

    @Test
    fun ignoresCommaDecimalLocale() {
        val locale = Locale.getDefault()
        // Under the German locale, parsing and formatting must still use a dot; the finally block
        // restores the locale so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(42.5, (Arch("3") + Arch("-6.5")).toInches, 0.0)
            assertEquals("3-6.5", Arch("3-6.5").toShortString())
        } finally {
            Locale.setDefault(locale)
        }
    }
}
