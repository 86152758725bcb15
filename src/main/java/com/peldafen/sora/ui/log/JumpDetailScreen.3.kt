package com.peldafen.sora.ui.log

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.R
import com.peldafen.sora.core.account.Visibility
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.ui.components.Formats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Success shows a short toast. A failure shows a long toast with the error text, or an empty
 * string when the exception has no message.
 */
private suspend fun syncShare(model: JumpDetailViewModel, entity: JumpEntity, context: Context) {
    val result = model.syncNow()
    result.fold(
        onSuccess = {
            Toast.makeText(context, R.string.share_refresh_success, Toast.LENGTH_SHORT).show()
        },
        onFailure = {
            val message = context.getString(R.string.share_refresh_failure, it.message ?: "")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        },
    )
}

@Composable
private fun ColumnScope.JumpDetailActions(
    entity: JumpEntity,
    point: GeoPoint,
    settings: Settings,
    points: State<List<TrackPointEntity>>,
    replayActive: MutableState<Boolean>,
    onReplayToggle: () -> Unit,
    onExportGpx: ManagedActivityResultLauncher<String, Uri?>,
    onExportKml: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    model: JumpDetailViewModel,
    context: Context,
) {
    // The replay view replaces the static track map. Both read the same track points.
    if (replayVisible(replayActive)) {
        ReplaySection(trackPoints(points), point, settings)
    } else {
        // The map needs only coordinates, so each track point is reduced to latitude and
        // longitude.
        TrackMap(entity, trackPoints(points).map { GeoPoint(it.latitude, it.longitude) }, point, settings)
    }
    // Horizontal scrolling keeps every action reachable when the buttons are wider than the
    // screen.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(onClick = onReplayToggle) {
            Text(stringResource(R.string.replay))
        }
        // The launcher input embeds the jump number, so jump 42 gives "sora-jump-42.gpx".
        OutlinedButton(onClick = { onExportGpx.launch("sora-jump-${entity.jumpNumber}.gpx") }) { Text("GPX") }
        OutlinedButton(onClick = { onExportKml.launch("sora-jump-${entity.jumpNumber}.kml") }) { Text("KML") }
        // syncNow suspends, so it runs in the passed scope rather than directly in the click
        // handler.
        OutlinedButton(onClick = { scope.launch { syncShare(model, entity, context) } }) {
            Text(stringResource(R.string.share_refresh_action))
        }
    }
}

@Composable
private fun ColumnScope.JumpDetailShareSection(
    entity: JumpEntity,
    context: Context,
    replayActive: MutableState<Boolean>,
    showShareNotice: MutableState<Boolean>,
    copyStatus: MutableState<String?>,
) {
    // A missing share URL becomes an empty string, so the text, copy and share actions still
    // render.
    val shareUrl = entity.shareUrl.orEmpty()
    Text(shareUrl, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    // A null shareSyncedAt is treated as not yet uploaded.
    val uploadState =
        entity.shareSyncedAt?.let { "Uploaded ${Formats.dateTime(it)}" }
            ?: "Waiting to upload — happens automatically when you're online"
    val visibility = Visibility.of(entity.shareVisibility).label
    Text("$uploadState · $visibility", style = MaterialTheme.typography.bodySmall)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(onClick = { copyShareUrl(context, shareUrl) }) { Text("Copy link") }
        OutlinedButton(onClick = { launchShareIntent(context, shareUrl) }) { Text("Share") }
        OutlinedButton(onClick = { toggleReplay(replayActive) }) {
            Text(stringResource(R.string.share_replay_action))
        }
        TextButton(onClick = { dismissNotice(showShareNotice) }) {
            Text(stringResource(R.string.share_notice_dismiss))
        }
    }
    // The status line appears only while statusMessage returns a value.
    statusMessage(copyStatus)?.let { msg ->
        Text(msg, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
    }
}
