/*
 * Holds a length as one total in inches, parsed once from "feet[-inches]" text at construction.
 * The numeric constructors render a "-inches" string, so they share that same parsing. Operators
 * compute on inches and return new instances, and the string forms split the total back into whole
 * feet and a formatted remainder.
 */
package tj.reynolds.rebar.units

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

class Arch(length : String) {
    // A leading "-" marks an inches-only value ("-inches"), written with a "." whatever the locale
    constructor(inches : Double) : this("-${"%.4f".format(Locale.ROOT, inches)}")
    constructor(inches : Int) : this("-${"%d".format(inches)}")

    companion object {
        fun isValid(value : String) = value.matches(IS_VALID_ARCH_RGX.toRegex())

        // Accepts forms such as "5", "5-6", "-6.5" and "5.5"; a value must end in a digit.
        private const val IS_VALID_ARCH_RGX = "(^-|^\\d+-|^\\d|^\\.)((\\d*\\.\\d*)|\\d*)?\\d$|^\\d+\$"
        // Group 1 is feet, group 2 the dash and group 3 the inches; for "-6.5" group 1 matches
        // empty and is filtered out below.
        private const val ARCH_REGEX_PARSE = "(\\d*(?:\\.\\d+)?)(?:(-?)(\\d*\\.?\\d+))?"
        private const val MIN_DOUBLE = .02

        // Non-empty groups after the full match: [feet], [-, inches] or [feet, -, inches]
        private fun processInput(length : String) : Double = when {
                !isValid(length) -> throw TypeCastException(
                    "$length is not in proper format (feet[-inches])")

                else -> Regex(ARCH_REGEX_PARSE).matchEntire(length)
                        ?.groups
                        ?.filterNotNull()
                        ?.filter { it.value != "" }
                        ?.drop(1)
                        ?.let {
                    // Traces: "5" gives [5] and 60.0; "-6.5" gives [-, 6.5] and 6.5; "5-6" gives
                    // [5, -, 6] and 66.0.
                    when (it.size) {
                        1 -> it[0].value.toDouble() * 12
                        2 -> it[1].value.toDouble()
                        3 -> it[0].value.toLong() * 12 + it[2].value.toDouble()
                        else -> throw TypeCastException("$length is not in proper format (feet[-inches])")
                    }
                } ?: throw TypeCastException("$length is not in proper format (feet[-inches])")
            }
    }

    /**
     * An invalid string makes construction throw TypeCastException.
     */
    private val _total: Double = processInput(length)

    val toInches get() : Double = _total
    val toFeet get() : Double = toInches / 12.0

    // Rounds up to the next foot when the remainder is within MIN_DOUBLE of 12 inches
    private val feet get() : Int = floor(toInches / 12.0).toInt()
        .let { if (abs(toInches % 12.0 - 12.0) < MIN_DOUBLE) it + 1 else it }

    /**
     * With 71.99 inches the remainder 11.99 is within MIN_DOUBLE of 12, so this returns 0.0 while
     * feet becomes 6.
     */
    private val inches : Double get() = when {
            abs(toInches % 12.0 - 12.0) < MIN_DOUBLE -> .0
            else -> toInches % 12
        }

    override fun equals(other: Any?) : Boolean = other is Arch && toInches == other.toInches

    private fun format(value: Double, fracDigits: Int): String{
        val df = DecimalFormat("#,##0.###", DecimalFormatSymbols(Locale.ROOT))
        df.maximumFractionDigits = fracDigits
        val parts = value.toBigDecimal().toPlainString().split(".")
        val minimumValue = "0.${(0 until fracDigits - 1).fold("") { acc: String, _ -> acc + "0" }}9"
        return when {
            // With fracDigits 2 the threshold is 0.09, and the fraction digits are read as a
            // number: 6.5 gives 5.0 and prints "6.5", while 6.0 gives 0.0 and prints "06".
            parts.size == 2 && parts[1].toDouble() > minimumValue.toDouble() ->
                df.format(value)
            else -> "%02d".format(parts[0].toLong())
        }
    }

    /**
     * 66 inches prints as 5′-06″.
     */
    override fun toString(): String = "${feet}′-${format(inches, 2)}″"

    /**
     * 66 inches gives "5-06", which isValid accepts and which parses back to 66.0.
     */
    fun toShortString(): String = "$feet-${format(inches, 2)}"


    /**
     * Each result is rebuilt from a four-decimal string, so values are rounded to 0.0001 inch.
     */
    operator fun plus(value : Arch) : Arch = Arch(toInches + value.toInches)
    operator fun minus(value : Arch) : Arch = Arch(toInches - value.toInches)
    operator fun times(value : Double) : Arch = Arch(toInches * value)
    operator fun times(value : Int) : Arch = times(value.toDouble())
    operator fun times(value : Long) : Arch = times(value.toDouble())

    /**
     * Returns the product of the two totals in square inches, not an Arch.
     */
    operator fun times(value : Arch) : Double = toInches * value.toInches

    operator fun div(value: Arch) : Double = toInches / value.toInches
    operator fun div(value: Double) : Arch = Arch(toInches / value)
    operator fun div(value: Int) : Arch = div(value.toDouble())
    operator fun rem(value: Arch) : Arch = Arch(toInches % value.toInches)

    operator fun compareTo(value: Arch): Int = toInches.compareTo(value.toInches)

    /**
     * Hashes the same total that equals compares.
     */
    override fun hashCode(): Int {
        return _total.hashCode()
    }
}
