package com.peldafen.sora.ui.map

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.ImageCalibration
import com.peldafen.sora.ui.mapcore.ImageOverlay
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle
import com.peldafen.sora.ui.places.NameDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PictureCalibrationDialog(
    uri: Uri,
    settings: Settings,
    startCenter: GeoPoint?,
    onSave: (String, List<GeoPoint>) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Decodes the picture off the main thread. The bitmap is null while loading and reloads when
    // the URI changes.
    val bitmap by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { loadPictureBitmap(context, uri) }
    }
    // Selects which control point the taps and drags edit: 0 for the first point, 1 for the
    // second. It only moves from 0 to 1.
    var pending by remember { mutableIntStateOf(0) }
    val offA = remember { mutableStateOf<Offset?>(null) }
    val offB = remember { mutableStateOf<Offset?>(null) }
    val geoA = remember { mutableStateOf<GeoPoint?>(null) }
    val geoB = remember { mutableStateOf<GeoPoint?>(null) }
    var showName by remember { mutableStateOf(false) }
    val controller = remember { ParaMapController() }
    val style by rememberMapStyle(settings)

    val bmp = bitmap
    val a = offA.value
    val b = offB.value
    val aGeo = geoA.value
    val bGeo = geoB.value
    // Corners exist only when the bitmap and both control points (image offset and chart position
    // for each) are set; otherwise they stay null, which clears the overlay and keeps the name
    // dialog hidden.
    val corners = if (bmp != null && a != null && b != null && aGeo != null && bGeo != null) {
        ImageCalibration.corners(
            ImageCalibration.ControlPoint(a.x.toDouble(), a.y.toDouble(), aGeo),
            ImageCalibration.ControlPoint(b.x.toDouble(), b.y.toDouble(), bGeo),
            bmp.width,
            bmp.height,
        )
    } else {
        null
    }

    // Keyed on the style URI as well, so the overlay list is sent to the controller again whenever
    // the map style changes.
    LaunchedEffect(corners, bmp, style?.uri) {
        controller.setImageOverlays(
            if (corners != null && bmp != null) {
                // Drawn at 0.6 opacity so the chart stays visible under the picture. This needs at
                // least four corners, passed in the order ImageCalibration.corners returns them.
                listOf(ImageOverlay("calib", bmp, corners[0], corners[1], corners[2], corners[3], 0.6f))
            } else {
                emptyList()
            },
        )
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows 1/2 or 2/2 from the point being edited.
                    Text(
                        text = if (bmp == null) "Loading image…" else "Mark the same point on the image and the chart (${pending + 1}/2)",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurface)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // image with control points
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.fillMaxSize(),
                            )
                            PinsOverlay(
                                target = offA.value,
                                currentLocation = offB.value,
                                modifier = Modifier.fillMaxSize(),
                                onDrag = { sp, dx, dy ->
                                    if (pending == 0) {
                                        // The first drag seeds the pin at the touch position, then
                                        // applies the drag delta, so the pin starts under the
                                        // finger. The image side has no tap handler, so a pin can
                                        // only be placed by dragging.
                                        if (offA.value == null) offA.value = sp
                                        offA.value = Offset(offA.value!!.x + dx, offA.value!!.y + dy)
                                    } else {
                                        if (offB.value == null) offB.value = sp
                                        offB.value = Offset(offB.value!!.x + dx, offB.value!!.y + dy)
                                    }
                                },
                            )
                        }
                    }

                    Spacer(Modifier.width(8.dp))

                    // chart for picking corresponding real-world location
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                            val frame = rememberMapCore(
                                style = style?.uri,
                                controller = controller,
                                onReady = {
                                    val startZoom = 10.5
                                    startCenter?.let { controller.jumpTo(it.lon, it.lat, startZoom) }
                                },
                            )
                            frame()
                            // Chart pins are projected from their geo positions on every
                            // recomposition, so they follow panning and zooming. While the
                            // projection is null, no pins are shown.
                            PinsOverlay(
                                target = geoA.value?.let { controller.projection?.toGlobalScreen(it) },
                                currentLocation = geoB.value?.let { controller.projection?.toGlobalScreen(it) },
                                modifier = Modifier.fillMaxSize(),
                                onDrag = { sp, dx, dy ->
                                    controller.toGlobal(Offset(sp.x + dx, sp.y + dy))?.let { g ->
                                        if (pending == 0) geoA.value = g else geoB.value = g
                                    }
                                },
                                onTap = { sp ->
                                    controller.toGlobal(sp)?.let { g ->
                                        if (pending == 0) geoA.value = g else geoB.value = g
                                    }
                                },
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel") }
                    // The step button appears only once the current point has both an image and a
                    // chart position. Until then only Cancel is shown.
                    if (pending == 0 && offA.value != null && geoA.value != null) {
                        Button(onClick = { pending = 1 }, modifier = Modifier.weight(1f)) {
                            Text("Second point")
                        }
                    } else if (pending == 1 && offB.value != null && geoB.value != null) {
                        BoxWithConstraints(modifier = Modifier.weight(1f)) {
                            Button(
                                onClick = { showName = true },
                                modifier = Modifier
                                    .padding(0.dp),
                            ) {
                                Text("Done")
                            }
                        }
                    }
                }
            }
        }
    }

    // when both points are set, let the user name and save
    if (showName && corners != null) {
        // Sits outside the calibration dialog and opens only while corners exist. Saving passes
        // the corners from this composition.
        NameDialog(
            title = "Name this picture",
            defaultName = "Chart",
            onDismiss = { showName = false },
            onSave = { name ->
                onSave(name, corners)
                showName = false
            },
        )
    }
}
