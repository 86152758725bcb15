package com.peldafen.sora.ui.log

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.jump.JumpPhase
import com.peldafen.sora.ui.components.AltitudeGraph
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the callback for a create-document launcher; exports only when a target was chosen.
private fun exportLauncherFor(
    scope: CoroutineScope,
    model: JumpDetailViewModel,
    entity: JumpEntity,
    context: Context,
    asGpx: Boolean,
): (Uri?) -> Unit = { uri ->
    if (uri != null) {
        // Runs on the given scope so the picker callback returns at once.
        scope.launch { model.export(context, entity, uri, asGpx) }
    }
}

// Formats a stored altitude for the edit field, converting feet to meters when metric.
private fun altText(metric: Boolean, value: Int?): String =
    value?.let { if (metric) (it / 3.28084).roundToInt().toString() else it.toString() } ?: ""

// Parses an edited altitude back into the stored unit; null if the text is not a number.
private fun altFrom(metric: Boolean, text: String): Int? =
    text.toIntOrNull()?.let { if (metric) (it * 3.28084).roundToInt() else it }

@Composable
private fun TitleText(entity: JumpEntity) {
    Text("Jump #${entity.jumpNumber}${if (entity.isDraft) " (draft)" else ""}")
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

@Composable
private fun RowScope.TopBarActions(
    trackPoints: State<List<TrackPointEntity>>,
    panelOpen: MutableState<Boolean>,
    exportOpen: MutableState<Boolean>,
    onDelete: () -> Unit,
) {
    // Delete and analysis are offered only when the track has at least two points.
    if (trackPoints.value.size > 1) {
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = "Delete track/jump")
        }
    }
    if (trackPoints.value.size > 1) {
        IconButton(onClick = { panelOpen.value = true }) {
            Icon(Icons.Filled.Timeline, contentDescription = "Post-jump analysis")
        }
    }
    IconButton(onClick = { exportOpen.value = true }) { Icon(Icons.Filled.Share, contentDescription = "Export") }
}

@Composable
private fun StaticMapToggle(isStaticMap: MutableState<Boolean>) {
    TextButton(onClick = { isStaticMap.value = !isStaticMap.value }) {
        Text(if (isStaticMap.value) "Static map" else "Replay")
    }
}

private fun onPhotosPicked(
    entity: JumpEntity,
    context: Context,
    entityState: MutableState<JumpEntity>,
    uris: List<Uri>,
) {
    uris.forEach { uri ->
        runCatching {
            // Keeps read access to each picked photo after the app restarts. Providers that refuse
            // a persistable grant throw; that is ignored and the URI is still stored.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    // Photo URIs are stored one per line. Blank lines are dropped so an empty field yields no
    // entries.
    val existing = entity.photoUris.lines().filter { it.isNotBlank() }
    val added = uris.map { it.toString() }
    // distinct keeps first-seen order, so picking an already attached photo adds nothing.
    entityState.value = entity.copy(photoUris = (existing + added).distinct().joinToString("\n"))
}

@Composable
private fun ColumnScope.TrackSummary(trackPoints: State<List<TrackPointEntity>>) {
    // A break is the time of the first point in a new phase: phases A, A, B, C at times 0, 1, 2, 3
    // give breaks at 2 and 3.
    val breakTimes = trackPoints.value.zipWithNext()
        .filter { (a, b) -> a.phase != b.phase }
        .map { (_, b) -> b.timeMillis }
    AltitudeGraph(points = trackPoints.value.map { it.timeMillis to it.aglM }, breakTimesMillis = breakTimes)
    val phases = trackPoints.value.map { it.phase }.distinct()
    // Stored phase names map to their JumpPhase label, and unknown names are shown as stored. A
    // phase that recurs later is listed once, at its first position.
    Text(
        "Phases: ${phases.joinToString(" → ") { name -> name.let { ph -> JumpPhase.entries.firstOrNull { it.name == ph }?.label ?: ph } }}",
        style = MaterialTheme.typography.bodySmall,
    )
}
