/*
 * Loads the jumps chosen for comparison off the main thread and publishes them as ComparedJump
 * values through a state flow. On construction it reads each id's jump and track, then derives
 * curves, side and top views thinned to 800 points, and stats.
 */
package com.peldafen.sora.ui.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.JumpCompare
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompareViewModel(
    private val c: AppContainer,
    private val ids: List<Long>,
) : ViewModel() {

    /** Null until the jumps have been loaded. */
    val jumps = MutableStateFlow<List<ComparedJump>?>(null)

    init {
        viewModelScope.launch(CrashGuard.handler) {
            jumps.value = withContext(Dispatchers.IO) {
                // Ids beyond the palette size are dropped. The index counts every taken id, so an
                // id with no stored jump leaves its colour unused rather than shifting later
                // colours.
                ids.take(COMPARE_COLORS.size).mapIndexedNotNull { index, id ->
                    val jump = c.jumps.get(id) ?: return@mapIndexedNotNull null
                    // If reading the track fails, an empty track is used, so the jump is still
                    // listed.
                    val track = runCatching { c.jumps.track(id) }.getOrDefault(emptyList())
                    ComparedJump(
                        jump = jump,
                        color = COMPARE_COLORS[index],
                        series = JumpCompare.series(track),
                        side = Trajectory.thin(Trajectory.sideView(track), 800),
                        top = Trajectory.thin(Trajectory.topView(track), 800),
                        stats = JumpCompare.stats(jump, track),
                    )
                }
            }
        }
    }
}
