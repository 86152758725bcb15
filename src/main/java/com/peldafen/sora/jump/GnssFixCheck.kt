/*
 * Predicate that passes a GNSS health sample only when it reports a fix.
 */
package com.peldafen.sora.jump

import com.peldafen.sora.core.sensors.GnssHealthData

internal class GnssFixCheck {
    suspend operator fun invoke(data: GnssHealthData): Boolean = data.hasFix
}
