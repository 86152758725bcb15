package com.peldafen.sora.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.sensors.HeadingProvider
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.core.sensors.StepTracker
import com.peldafen.sora.getAppContainer
import com.peldafen.sora.ui.components.SectionCard

// The sensors board: pressure, compass and step readings, plus small helpers
// that read and write the board's state holders.
@Composable
private fun SensorsBoard(settings: Settings, data: PositionData) {
    val context = LocalContext.current
    val container: AppContainer = context.getAppContainer()
    val units = settings.units
    val scope = rememberCoroutineScope()

    // Stays at 0 when the device has no pressure sensor.
    val pressureHpa by produceState(initialValue = 0f) {
        if (container.sensors.hasPressureSensor()) {
            container.sensors.pressureRepository.pressureFlow().collect { value = it }
        }
    }
    val baroOffset by container.baroOffset.collectAsState()
    // Remembered so recompositions reuse one provider and don't build new ones the producer below
    // would never read.
    val headingProvider = remember { HeadingProvider(context) }
    // Stays at -1 until the first heading arrives. The producer is keyed to nothing, so it keeps
    // collecting from the first provider until this board leaves composition.
    val compassAccuracy by produceState(initialValue = -1) {
        headingProvider.headings().collect { value = it.accuracy }
    }
    val stepTracker = remember { StepTracker(context) }
    // Passed down as state holders so the content can write them. They survive recomposition but
    // not a configuration change.
    val ridgeRunning = remember { mutableStateOf(false) }
    // Null means no status to show.
    val ridgelineStatus = remember { mutableStateOf<String?>(null) }

    SectionCard("Sensors") {
        sensorsBoardContent(container, units, headingProvider, stepTracker, pressureHpa, baroOffset, data, scope, ridgelineStatus, ridgeRunning, compassAccuracy)
    }
}

private fun MutableState<Boolean>.readToggle(): Boolean = this.value
private fun MutableState<Boolean>.writeToggle(value: Boolean) { this.value = value }
private fun MutableState<String?>.readText(): String? = this.value
