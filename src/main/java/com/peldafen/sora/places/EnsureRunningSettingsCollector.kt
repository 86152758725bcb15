/*
 * Copies each emitted settings value into the service's settings holder, so the service reads the
 * latest settings.
 */
package com.peldafen.sora.places

import com.peldafen.sora.core.data.Settings
import kotlinx.coroutines.flow.FlowCollector

class EnsureRunningSettingsCollector(
    private val service: TrackRecorderService,
) : FlowCollector<Settings> {
    override suspend fun emit(s: Settings) {
        service.settings.value = s
    }
}
