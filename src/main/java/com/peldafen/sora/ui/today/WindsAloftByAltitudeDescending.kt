package com.peldafen.sora.ui.today

import com.peldafen.sora.core.calc.WindsAloftRow

// Orders winds-aloft rows from the highest altitude to the lowest.
internal class WindsAloftByAltitudeDescending<T> : Comparator<WindsAloftRow> {
    /**
     * Arguments are swapped to sort descending, e.g. 9000 before 3000 ft.
     */
    override fun compare(a: WindsAloftRow, b: WindsAloftRow) = compareValues(b.altitudeFtAgl, a.altitudeFtAgl)
}
