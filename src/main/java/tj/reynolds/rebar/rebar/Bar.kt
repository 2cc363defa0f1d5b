/*
 * Lists the available rebar sizes, each with its size number, weight per foot, diameter, bend
 * radius, 180 and 90 degree hook lengths and stock length as Arch values. Rebar multiplies
 * footWeight by a length in feet to get a weight. BarOperation uses stock as the longest single
 * bar to place when no override length is given.
 */
package tj.reynolds.rebar.rebar

import tj.reynolds.rebar.units.Arch

enum class Bar(
        val size: Int,
        val footWeight: Double,
        val diameter: Arch,
        val bendRadius: Arch,
        val hook180: Arch,
        val hook90: Arch,
        val stock: Arch
) {
    /**
     * Three is the only size whose stock is built from "20"; every other size uses "30".
     */
    Three(3,
            .376,
            Arch(0.375),
            Arch(1.5),
            Arch(5.0),
            Arch(6.0),
            Arch("20")),
    Four(4,
            .668,
            Arch(0.5),
            Arch(2.0),
            Arch(5.0),
            Arch(8.0),
            Arch("30")),
    Five(5,
            1.043,
            Arch(0.625),
            Arch(2.5),
            Arch(7.0),
            Arch(10.0),
            Arch("30")),
    Six(6,
            1.502,
            Arch(0.75),
            Arch(3.0),
            Arch(8.0),
            Arch(12.0),
            Arch("30")),
    Seven(7,
            2.044,
            Arch(0.875),
            Arch(3.5),
            Arch(10.0),
            Arch(14.0),
            Arch("30")),
    Eight(8,
            2.670,
            Arch(1.0),
            Arch(4.0),
            Arch(11.0),
            Arch(16.0),
            Arch("30")),
    /**
     * Three through Eight have a bendRadius of exactly four diameters (Eight: 4.0 = 4 × 1.0); from
     * Nine on that ratio does not hold.
     */
    Nine(9,
            3.400,
            Arch(1.128),
            Arch(5.878),
            Arch(15.0),
            Arch(19.0),
            Arch("30")),
    Ten(10,
            4.303,
            Arch(1.270),
            Arch(6.645),
            Arch(17.0),
            Arch(22.0),
            Arch("30")),
    Eleven(11,
            5.313,
            Arch(1.410),
            Arch(7.410),
            Arch(19.0),
            Arch(24.0),
            Arch("30")),
    Fourteen(14,
            7.650,
            Arch(1.693),
            Arch(10.818),
            Arch(26.0),
            Arch(31.0),
            Arch("30")),
    Eighteen(18,
            13.600,
            Arch(2.257),
            Arch(14.257),
            Arch(35.0),
            Arch(39.0),
            Arch("30"))
}
