/*
 * Holds the calculator's inputs as raw text and, on every read, turns them into Arch measurements,
 * Bar sizes, bar lists and weights. No getter caches anything: stockBar, cutBar and the weight
 * getters each re-run BarOperation.barInArea through barList. canCalculate gates that call. In
 * area mode, areaLength holds an area, and both sides become its square root, so the area is
 * handled as a square.
 */
package tj.reynolds.rebar.dataStructures

import kotlin.math.sqrt

import tj.reynolds.rebar.rebar.Bar
import tj.reynolds.rebar.rebar.BarOperation
import tj.reynolds.rebar.rebar.BarReturnObject
import tj.reynolds.rebar.units.Arch

data class CalculatorDataStructure(
        var areaLength: String,
        var width: String,
        var horSpacing: String,
        var horLap: String,
        var horStock: String,
        var vertSpacing: String,
        var vertLap: String,
        var vertStock: String,
        var horBarSizeIndex: Int,
        var vertBarSizeIndex: Int,
        var calculateByArea: Boolean) {
    /**
     * A TypeCastException from the Arch constructor becomes null. Any other exception still
     * propagates.
     */
    private val tryInitArch = { length: String ->
        try {
            Arch(length)
        } catch (e: TypeCastException) {
            null
        }
    }
    val archLength: Arch?
        get() {
            // In area mode, if toFeet of areaLength is 100.0, sqrt gives "10.0", which is parsed
            // again as the side. An invalid area passes an empty string instead.
            val s = if (calculateByArea)
                if (Arch.isValid(areaLength)) sqrt(Arch(areaLength).toFeet).toString() else ""
            else
                areaLength
            return tryInitArch(s)
        }
    val archWidth: Arch?
        get() {
            // Width repeats the length's square-root side in area mode and ignores the width
            // field.
            val s = if (calculateByArea)
                if (Arch.isValid(areaLength)) sqrt(Arch(areaLength).toFeet).toString() else ""
            else
                width
            return tryInitArch(s)
        }
    val archHorSpacing: Arch?
        get() {
            return tryInitArch(horSpacing)
        }
    val archHorLap: Arch?
        get() {
            return tryInitArch(horLap)
        }
    val archHorStock: Arch?
        get() {
            return tryInitArch(horStock)
        }
    val archVertSpacing: Arch?
        get() {
            return tryInitArch(vertSpacing)
        }
    val archVertLap: Arch?
        get() {
            return tryInitArch(vertLap)
        }
    val archVertStock: Arch?
        get() {
            return tryInitArch(vertStock)
        }
    val barHorBar: Bar
        get() {
            // The index follows Bar.values() declaration order, and an out-of-range index throws.
            return Bar.values()[horBarSizeIndex]
        }
    val barVertBar: Bar
        get() {
            return Bar.values()[vertBarSizeIndex]
        }

    val canCalculate: Boolean
        get() {
            // Short-circuit evaluation reaches the !! lap and stock conversions only after all of
            // them passed isValid. Width is checked only outside area mode. Each lap must be
            // strictly shorter than its stock length, in inches.
            return (Arch.isValid(areaLength)
                    && Arch.isValid(horSpacing)
                    && Arch.isValid(horLap)
                    && Arch.isValid(horStock)
                    && Arch.isValid(vertSpacing)
                    && Arch.isValid(vertLap)
                    && Arch.isValid(vertStock)
                    && (calculateByArea || Arch.isValid(width))
                    && archHorLap!!.toInches < archHorStock!!.toInches
                    && archVertLap!!.toInches < archVertStock!!.toInches)
        }

    val barList: Pair<List<BarReturnObject>, List<BarReturnObject>>?
        get() {
            // The result is null whenever the inputs fail canCalculate. Otherwise it is a fresh
            // barInArea result on every access.
            if (!canCalculate) return null
            return BarOperation.barInArea(
                    length = archLength!!,
                    width = archWidth!!,
                    spacing1 = archHorSpacing!!,
                    spacing2 = archVertSpacing!!,
                    lap1 = archHorLap!!,
                    lap2 = archVertLap!!,
                    bar1 = barHorBar,
                    bar2 = barVertBar,
                    stock1 = archHorStock,
                    stock2 = archVertStock)
        }

    val stockBar: List<BarReturnObject>?
        get() {
            return barList?.first
        }

    val cutBar: List<BarReturnObject>?
        get() {
            return barList?.second
        }

    val stockBarWeight: Double
        get() {
            // The total is the sum of weight times qty. For example, weight 1.5 with qty 4 plus
            // weight 2.0 with qty 3 gives 12.0. It is 0.0 when there is no list.
            var weight: Double = 0.0
            if (stockBar != null) {
                for (bar in stockBar!!) {
                    weight += bar.rebar.weight * bar.qty
                }
            }
            return weight
        }

    val cutBarWeight: Double
        get() {
            // Reading cutBar twice here recomputes barList twice.
            var weight: Double = 0.0
            if (cutBar != null) {
                for (bar in cutBar!!) {
                    weight += bar.rebar.weight * bar.qty
                }
            }
            return weight
        }

    val totalWeight: Double
        get() {
            // Both parts recompute the bar lists, so one read runs barInArea several times.
            return stockBarWeight + cutBarWeight
        }
}
