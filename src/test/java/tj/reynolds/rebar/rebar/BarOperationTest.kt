/*
 * Tests for BarOperation. BarRun.calculate splits one run into full stock bars that overlap by the
 * lap, plus at most one cut piece, and returns the pair (full bars, cut piece) with null for an
 * empty side. barInArea lays out both layers of a slab and returns its stock and cut lists,
 * merging equal bars. The helpers default to #4 bar, a 2 ft lap and 30 ft stock.
 */
package tj.reynolds.rebar.rebar

import org.junit.Assert.assertEquals
import org.junit.Test
import tj.reynolds.rebar.units.Arch

class BarOperationTest {

    private fun run(length: Arch, lap: String = "2", stock: String = "30") =
        BarOperation.BarRun(Bar.Four, length, Arch(lap), Arch(stock)).calculate()

    private fun bars(qty: Long, feet: String, bar: Bar = Bar.Four) = BarReturnObject(Rebar(bar, Arch(feet)), qty)

    @Test
    fun oneBarOrOnePiece() {
        assertEquals(Pair(bars(1, "30"), null), run(Arch("30")))
        // 360.005 inches is within the epsilon of 30 ft, so it still counts as one whole bar.
        assertEquals(Pair(bars(1, "30"), null), run(Arch(360.005)))
        // A run shorter than the stock becomes a single cut piece as long as the run.
        assertEquals(Pair(null, bars(1, "10")), run(Arch("10")))
    }

    @Test
    fun fullBarsPlusCutPiece() {
        // 30 + 28 + 28 covers 86 ft; the last 14 ft plus a 2 ft lap is cut.
        assertEquals(Pair(bars(3, "30"), bars(1, "16")), run(Arch("100")))
    }

    @Test
    fun leftoversWithinEpsilonOfWholeBars() {
        // The leftover is a whole stock length.
        assertEquals(Pair(bars(3, "30"), null), run(Arch("86")))
        // The remainder past the first bar is one span, exactly or nearly.
        for (inches in listOf(696.0, 695.995, 696.005)) assertEquals(Pair(bars(2, "30"), null), run(Arch(inches)))
        // With no lap, a leftover within the epsilon of zero is no piece.
        assertEquals(Pair(bars(2, "30"), null), run(Arch(720.005), lap = "0"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun lapNotShorterThanStock() {
        // With the lap equal to the stock, each extra bar would add no length, and calculate
        // throws.
        run(Arch("40"), lap = "30")
    }

    @Test
    fun barInAreaMergesEqualBarsOfBothLayers() {
        // Each direction gets 11 bars of 10 ft, all shorter than the 20 ft stock. Both are #3 of
        // equal length, so they merge into one entry of 22.
        val area = BarOperation.barInArea(Arch("10"), Arch("10"), Arch("1"), Arch("1"), Arch("1"), Arch("1"),
            Bar.Three, Bar.Three, Arch("20"), Arch("20"))
        assertEquals(Pair(listOf<BarReturnObject>(), listOf(bars(22, "10", Bar.Three))), area)
    }

    @Test
    fun barInAreaKeepsLayersApartAndTakesTheBarsStock() {
        // No stock lengths are passed, so #4 takes 30 ft. The 40 ft run becomes 30 ft plus a 10 +
        // 1 ft cut piece, 11 times; the #3 layer gives 41 bars of 10 ft.
        val area = BarOperation.barInArea(Arch("40"), Arch("10"), Arch("1"), Arch("1"), Arch("1"), Arch("1"),
            Bar.Four, Bar.Three)
        assertEquals(Pair(listOf(bars(11, "30")), listOf(bars(11, "11"), bars(41, "10", Bar.Three))), area)
    }

    @Test(expected = IllegalArgumentException::class)
    fun barInAreaRefusesQuantitiesThatOverflow() {
        // A width of 10^21 ft gives a bar count beyond Long, so the call throws.
        BarOperation.barInArea(Arch("10"), Arch("1000000000000000000000"), Arch("1"), Arch("1"), Arch("1"), Arch("1"),
            Bar.Three, Bar.Three)
    }
}
