/*
 * A bar size and cut length; weight is feet times footWeight.
 */
package tj.reynolds.rebar.rebar

import tj.reynolds.rebar.units.Arch

data class Rebar(val bar: Bar, val length: Arch) {
    val weight: Double get() = length.toFeet * bar.footWeight
}
