/*
 * A Rebar piece paired with the count needed.
 */
package tj.reynolds.rebar.rebar

data class BarReturnObject(
        val rebar: Rebar,
        val qty: Long
)
