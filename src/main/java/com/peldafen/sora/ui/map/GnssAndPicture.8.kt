package com.peldafen.sora.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.maps.BuiltStyle
import com.peldafen.sora.core.sensors.GnssHealthData
import com.peldafen.sora.core.sensors.PositionData
import com.peldafen.sora.ui.mapcore.ParaMapController
import kotlin.math.max
import kotlin.math.min

// This file shows part of the GnssAndPicture top-level declarations. This part holds the
// picture calibration helpers: the point labels, the calibration canvas and its drawing,
// the camera capture, the picker toggles, and bitmap decoding.
// Members used here, declared in other parts:
//   fun MutableIntState.selectedPoint(): Int
//   fun MutableState<Offset?>.pointAOffset(): Offset?
//   fun MutableState<Offset?>.pointBOffset(): Offset?
//   fun MutableState<GeoPoint?>.pointAGeo(): GeoPoint?
//   fun MutableState<GeoPoint?>.pointBGeo(): GeoPoint?
//   fun MutableState<Boolean>.setPickerOpen(value: Boolean)
internal fun selectPointA(selectedPoint: MutableIntState) {
    selectedPoint.setSelectedPoint(0)
}

@Composable
internal fun PointALabel(pointAOffset: MutableState<Offset?>, pointAGeo: MutableState<GeoPoint?>) {
    // The check mark needs both a picture position and a map position.
    val status = if (pointAOffset.pointAOffset() != null && pointAGeo.pointAGeo() != null) "✓" else ""
    Text("Point A $status")
}

internal fun selectPointB(selectedPoint: MutableIntState) {
    selectedPoint.setSelectedPoint(1)
}

@Composable
internal fun PointBLabel(pointBOffset: MutableState<Offset?>, pointBGeo: MutableState<GeoPoint?>) {
    val status = if (pointBOffset.pointBOffset() != null && pointBGeo.pointBGeo() != null) "✓" else ""
    Text("Point B $status")
}

@Composable
internal fun BoxWithConstraintsScope.CalibrationContent(
    bitmap: Bitmap,
    selectedPoint: MutableIntState,
    pointAOffset: MutableState<Offset?>,
    pointBOffset: MutableState<Offset?>
) {
    val density = LocalDensity.current
    val boxWidth = with(density) { maxWidth.toPx() }
    val boxHeight = with(density) { maxHeight.toPx() }
    // Matches ContentScale.Fit so taps and markers line up with the drawn image. For example, a
    // 1000×800 box and a 2000×1000 bitmap give scale 0.5 and offsetY 150.
    val scale = min(boxWidth / bitmap.width, boxHeight / bitmap.height)
    val offsetX = (boxWidth - bitmap.width * scale) / 2f
    val offsetY = (boxHeight - bitmap.height * scale) / 2f

    val imageBitmap = bitmap.asImageBitmap()
    val currentPoint = selectedPoint.selectedPoint()
    // The handler is rebuilt whenever the layout mapping changes. It reads the selection at tap
    // time, so it always writes to the point that is currently active.
    val onTap: PointerInputEventHandler = remember(offsetX, scale, offsetY, bitmap) {
        PointerInputEventHandler {
            // Maps the tap from view coordinates to bitmap pixels and stores it for the active point.
            detectTapGestures { tap ->
                val picked = Offset((tap.x - offsetX) / scale, (tap.y - offsetY) / scale)
                // Any value other than 0 is treated as point B, the same as in SelectedPointLabel.
                if (selectedPoint.selectedPoint() == 0) {
                    pointAOffset.setPointAOffset(picked)
                } else {
                    pointBOffset.setPointBOffset(picked)
                }
            }
        }
    }

    Image(
        imageBitmap,
        contentDescription = "Picture to calibrate",
        modifier = Modifier.fillMaxSize().pointerInput(bitmap, currentPoint, onTap),
        contentScale = ContentScale.Fit
    )

    // The offsets are read inside the draw lambda, so changing them triggers a redraw.
    val markers: DrawScope.() -> Unit = remember(offsetX, scale, offsetY) {
        { drawMarkers(pointAOffset.pointAOffset(), pointBOffset.pointBOffset(), offsetX, scale, offsetY) }
    }

    // The canvas is declared after the Image so the markers paint on top of the picture.
    Canvas(Modifier.fillMaxSize(), onDraw = markers)
}

internal fun DrawScope.drawMarkers(
    pointAOffset: Offset?,
    pointBOffset: Offset?,
    offsetX: Float,
    scale: Float,
    offsetY: Float
) {
    fun drawMarker(offset: Offset?, color: Color) {
        if (offset == null) return
        drawCircle(
            color,
            radius = 14f,
            center = Offset(offsetX + offset.x * scale, offsetY + offset.y * scale),
            style = Stroke(5f)
        )
    }
    drawMarker(pointAOffset, Color(0xFFFF3B30))
    // B is drawn last, so it covers A where the two overlap.
    drawMarker(pointBOffset, Color(0xFF2962FF))
}

internal fun captureCenter(
    controller: ParaMapController,
    selectedPoint: MutableIntState,
    pointAGeo: MutableState<GeoPoint?>,
    pointBOffset: MutableState<Offset?>,
    pointBGeo: MutableState<GeoPoint?>
) {
    // Without a camera position, nothing is captured.
    val center = controller.camera()?.center ?: return

    if (selectedPoint.selectedPoint() == 0) {
        pointAGeo.setPointA(center)

        // Moves on to B only while B is incomplete. Otherwise the selection stays on A so it can
        // be captured again.
        if (pointBOffset.pointBOffset() == null || pointBGeo.pointBGeo() == null) {
            selectedPoint.setSelectedPoint(1)
        }
    } else {
        pointBGeo.setPointB(center)
    }
}

@Composable
internal fun RowScope.SelectedPointLabel(selectedPoint: MutableIntState) {
    Text("Use ＋ for ${if (selectedPoint.selectedPoint() == 0) "A" else "B"}")
}

internal fun openPicker(pickerOpen: MutableState<Boolean>) {
    pickerOpen.setPickerOpen(true)
}

internal fun closePicker(pickerOpen: MutableState<Boolean>) {
    pickerOpen.setPickerOpen(false)
}

internal fun submitName(onConfirm: (String, List<GeoPoint>) -> Unit, corners: List<GeoPoint>, pickerOpen: MutableState<Boolean>, name: String) {
    // The callback runs before the picker closes.
    onConfirm(name, corners)
    pickerOpen.setPickerOpen(false)
}

/**
 * Returns null if the stream cannot be opened or anything throws.
 */
fun decodeSampled(context: Context, uri: Uri, maxPx: Int): Bitmap? = runCatching {
    // This first pass reads only the dimensions. It uses up the stream, so the full decode opens a
    // second one.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

    var sample = 1
    // Doubles until the longer side fits within maxPx, so the sample is always a power of two. For
    // example, 4000×3000 with maxPx 1024 stops at 4 and decodes to about 1000×750. If the bounds
    // pass failed, outWidth is -1 and the sample stays 1.
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2

    context.contentResolver.openInputStream(uri)
        ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
}.getOrNull()

fun decodeSampledFile(path: String, maxPx: Int): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // On failure, decodeFile leaves outWidth at -1, so the sample stays 1.
    BitmapFactory.decodeFile(path, bounds)

    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2

    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()

private fun State<GnssHealthData>.gnssHealth(): GnssHealthData = value
private fun State<PositionData>.gnssPosition(): PositionData = value
private fun State<Float>.sensorFloat(): Float = value
private fun State<Double?>.sensorDouble(): Double? = value
private fun State<Int>.sensorInt(): Int = value
private fun MutableState<String>.setSensorText(value: String) { this.value = value }
private fun State<Bitmap?>.pictureBitmap(): Bitmap? = value
private fun MutableIntState.setSelectedPoint(value: Int) { intValue = value }
private fun MutableState<Offset?>.setPointAOffset(value: Offset?) { this.value = value }
private fun MutableState<Offset?>.setPointBOffset(value: Offset?) { this.value = value }
private fun MutableState<GeoPoint?>.setPointA(value: GeoPoint?) { this.value = value }
private fun MutableState<GeoPoint?>.setPointB(value: GeoPoint?) { this.value = value }
private fun State<BuiltStyle?>.builtStyle(): BuiltStyle? = value
