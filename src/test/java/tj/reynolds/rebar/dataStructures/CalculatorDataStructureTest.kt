/*
 * Unit tests for CalculatorDataStructure, built from text fields much as the screen builds it.
 * They cover when a slab can be calculated, how area mode becomes a square slab, and how stock and
 * cut weights are added up.
 */
package tj.reynolds.rebar.dataStructures

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculatorDataStructureTest {

    private fun slab(areaLength: String = "40", width: String = "10", lap: String = "1", byArea: Boolean = false) =
        CalculatorDataStructure(areaLength, width, "1", lap, "20", "1", "1", "20", 0, 0, byArea)

    @Test
    fun canCalculate() {
        assertTrue(slab().canCalculate)
        assertFalse(slab(width = "x").canCalculate)
        // A lap equal to the 20 ft stock length makes the slab impossible to calculate.
        assertFalse(slab(lap = "20").canCalculate)
        assertTrue(slab(width = "", byArea = true).canCalculate)
    }

    @Test
    fun areaModeTakesASquareSlab() {
        val slab = slab(areaLength = "100", width = "", byArea = true)
        // An area of 100 sq ft becomes a 10 ft square, which is 120 inches on each side.
        assertEquals(120.0, slab.archLength!!.toInches, 0.0)
        assertEquals(120.0, slab.archWidth!!.toInches, 0.0)
    }

    @Test
    fun weights() {
        // 22 stock bars #3 x 20 ft; cut 11 x 2 ft and 41 x 10 ft; 0.376 lb/ft
        val slab = slab()
        // 22 × 20 ft × 0.376 = 165.44. Cut: (11 × 2 + 41 × 10) ft × 0.376 = 162.432.
        assertEquals(165.44, slab.stockBarWeight, 1e-9)
        assertEquals(162.432, slab.cutBarWeight, 1e-9)
        assertEquals(327.872, slab.totalWeight, 1e-9)
        // A slab that cannot be calculated weighs zero rather than throwing.
        assertEquals(0.0, slab(lap = "20").totalWeight, 0.0)
    }
}
