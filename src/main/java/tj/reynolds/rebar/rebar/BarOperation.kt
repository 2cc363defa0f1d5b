/*
 * Counts the bars needed for a rectangular mat of two perpendicular layers. BarRun splits one
 * straight run into full stock-length bars plus at most one cut piece, with adjacent bars
 * overlapping by the lap. barInArea runs it once per layer and multiplies the result by the number
 * of parallel runs in that layer. When both layers yield an equal Rebar, barInArea merges their
 * totals. Results come back as two lists, full bars first and cut bars second.
 */
package tj.reynolds.rebar.rebar

import kotlin.math.abs
import tj.reynolds.rebar.units.Arch

object BarOperation {
    /**
     * Number of parallel bars with one at each edge, e.g. length 10 and spacing 3 give ceil(3.33)
     * = 4, plus 1 = 5.
     */
    private fun runs(length: Arch, spacing: Arch): Long =
           Math.ceil(length/spacing).toLong() + 1

    fun barInArea(length: Arch, width: Arch,
                  spacing1: Arch, spacing2: Arch,
                  lap1: Arch, lap2: Arch,
                  bar1: Bar, bar2: Bar,
                  stock1: Arch? = null, stock2: Arch? = null)
            : Pair<List<BarReturnObject>, List<BarReturnObject>> {
        // An explicit stock length wins over the size's default stock.
        val maxBarLength1 = stock1 ?: bar1.stock
        val maxBarLength2 = stock2 ?: bar2.stock

        // Layer 1 bars run along length and repeat across width; layer 2 bars run along width and
        // repeat across length.
        val layer1 = BarRun(bar1, length, lap1, maxBarLength1).calculate()
        val layer2 = BarRun(bar2, width, lap2, maxBarLength2).calculate()

        val layer1Runs = runs(width, spacing1)
        val layer2Runs = runs(length, spacing2)

        val layer1Full = layer1.first
        val layer1Cut = layer1.second
        val layer2Full = layer2.first
        val layer2Cut = layer2.second

        val fullBars: ArrayList<BarReturnObject> = ArrayList()
        val cutBars: ArrayList<BarReturnObject> = ArrayList()

        val layer1FullQty = layer1Runs * (layer1Full?.qty ?: 0)
        val layer2FullQty = layer2Runs * (layer2Full?.qty ?: 0)
        val fullQty = layer1FullQty + layer2FullQty

        // A Long product or sum that wraps past its maximum turns negative, so a negative value
        // here is rejected as too large.
        if(layer1FullQty < 0 || layer2FullQty < 0 || fullQty < 0) throw IllegalArgumentException("values too large for calculation")

        // Rebar is a data class, so equal size and length merge into one entry; a layer with no
        // full bar adds nothing.
        if(layer1Full == null || layer2Full == null || layer1Full.rebar != layer2Full.rebar) {
            if (layer1Full != null) fullBars.add(BarReturnObject(layer1Full.rebar, layer1FullQty))
            if (layer2Full != null) fullBars.add(BarReturnObject(layer2Full.rebar, layer2FullQty))
        } else {
            fullBars.add(BarReturnObject(layer1Full.rebar, fullQty))
        }

        val layer1CutQty = layer1Runs * (layer1Cut?.qty ?: 0)
        val layer2CutQty = layer2Runs * (layer2Cut?.qty ?: 0)
        val cutQty = layer1CutQty + layer2CutQty

        if(layer1CutQty < 0 || layer2CutQty < 0 || cutQty < 0) throw IllegalArgumentException("values too large for calculation")

        if(layer1Cut == null || layer2Cut == null || layer1Cut.rebar != layer2Cut.rebar) {
            if (layer1Cut != null) cutBars.add(BarReturnObject(layer1Cut.rebar, layer1CutQty))
            if (layer2Cut != null) cutBars.add(BarReturnObject(layer2Cut.rebar, layer2CutQty))
        } else {
            cutBars.add(BarReturnObject(layer1Cut.rebar, cutQty))
        }

        return Pair(fullBars, cutBars)
    }

    class BarRun(var bar: Bar, var length: Arch,
                 var lap: Arch, var maxLengthOverride: Arch? = null) {
        fun calculate(): Pair<BarReturnObject?, BarReturnObject?> {
            val maxBarLength = maxLengthOverride ?: bar.stock

            // The lap must be shorter than the stock, otherwise span below would be zero or
            // negative.
            if(lap >= maxBarLength) throw IllegalArgumentException("lap length cannot be greater than stock length.")
            // one bar can support the entirety of member.
            if (abs(length.toInches - maxBarLength.toInches) < BAR_SIZE_EPSILON) {
                return Pair(BarReturnObject(Rebar(bar, maxBarLength), 1), null)

            } else if (length < maxBarLength) {
                return Pair(null, BarReturnObject(Rebar(bar, length), 1))

            } else {
                // Each full bar after the first adds one span of coverage; e.g. length 100, stock
                // 30 and lap 2 give span 28, remainder 70 and ceil(70/28) = 3 full bars.
                val span = maxBarLength - lap
                val remainder = length - maxBarLength

                var fullBarQty = Math.ceil(remainder/span).toLong()

                // remainder is the same as one span: one full bar here, and the leftover check below
                // makes it two with no cut piece
                if(abs(remainder.toInches - span.toInches) < BAR_SIZE_EPSILON) fullBarQty = 1

                // Length covered by the full bars, in the example 30 + 28 × 2 = 86.
                val fullBarLength = maxBarLength + (span * (fullBarQty-1))

                // The leftover gets one extra lap to overlap the last full bar, in the example 100
                // − 86 + 2 = 16.
                var nonFullBarLength = ((length - fullBarLength) + lap)

                // leftover piece is a full stock length, so it counts as another full bar
                if(abs(nonFullBarLength.toInches - maxBarLength.toInches) < BAR_SIZE_EPSILON) {
                    fullBarQty += 1
                    nonFullBarLength = Arch(0)
                }

                // A leftover under the tolerance yields no cut piece.
                return Pair(  BarReturnObject(  Rebar(bar, maxBarLength),fullBarQty),
                              if (nonFullBarLength.toInches < BAR_SIZE_EPSILON) null
                              else BarReturnObject( Rebar(bar, nonFullBarLength),1))
            }
        }

        companion object {
            /**
             * Tolerance applies to toInches values.
             */
            private const val BAR_SIZE_EPSILON: Double = 0.01
        }
    }

}
