package tj.reynolds.rebar.rebar

/**
 * One bar shape with how many of it are needed.
 */
data class BarReturnObject(
        val bar:  Rebar,
        val qty: Long
)
