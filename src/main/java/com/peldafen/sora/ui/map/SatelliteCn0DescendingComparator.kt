/*
 * Orders satellites strongest signal first by comparing b's C/N0 against a's.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.sensors.GnssHealthData

private class SatelliteCn0DescendingComparator : Comparator<GnssHealthData.SatelliteInfo> {
    override fun compare(a: GnssHealthData.SatelliteInfo, b: GnssHealthData.SatelliteInfo) =
        compareValues(b.cn0DbHz, a.cn0DbHz)
}
