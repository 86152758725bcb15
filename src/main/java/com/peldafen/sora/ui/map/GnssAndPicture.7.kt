/*
 * Collects two control points for geo-referencing a picture and hands them to onApply inside a
 * full-screen dialog. Each point pairs a picture pixel, taken from a tap on the fitted image, with
 * the map centre read from the map controller when the "Use ＋" button is pressed. The chip
 * selection decides which of the two remembered picture and geo pairs the tap and the button
 * write. Once all four values are set, the control point list exists, Apply becomes enabled and
 * the scale is shown. Pressing Apply sets a flag that an effect watches before it calls onApply. A
 * small helper maps picture pixels back to dp so the tapped spot can be marked.
 */
package com.peldafen.sora.ui.map

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.geo.ImageCalibration
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.MapStyleBuilder
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController

/**
 * Calibrates a picture via two control points. The user taps a recognisable feature
 * on the picture (the picture position), then moves the map so the fixed "+" is on the
 * same feature and takes the map position under it. Two points far apart geo-reference
 * and scale the picture.
 */
@Composable
private fun PictureCalibrationDialog(
    picture: Bitmap?,
    gnssPoint: GeoPoint?,
    onApply: (List<ImageCalibration.ControlPoint>) -> Unit,
    onDismiss: () -> Unit,
) {
    val backdrop = LocalMapStyle.current
    // Selection index; every tap, the "Use ＋" button, its label and the shown picture marker
    // follow this value, so switching chips never touches the other point's data.
    val sel = remember { mutableIntStateOf(0) }               // 0 = point A, 1 = point B
    // per point picture-space position (set by tap) and map geo point (set by "Use +")
    val pic1 = remember { mutableStateOf<Offset?>(null) }
    val pic2 = remember { mutableStateOf<Offset?>(null) }
    val geo1 = remember { mutableStateOf<GeoPoint?>(null) }
    val geo2 = remember { mutableStateOf<GeoPoint?>(null) }
    val controller = remember { ParaMapController() }
    val saving = remember { mutableStateOf(false) }
    // Non-null only when both points are complete; this single value both enables Apply and is
    // what the effect passes to onApply.
    val points = if (pic1.value != null && geo1.value != null && pic2.value != null && geo2.value != null) {
        listOf(
            ImageCalibration.ControlPoint(pic1.value!!.x.toDouble(), pic1.value!!.y.toDouble(), geo1.value!!),
            ImageCalibration.ControlPoint(pic2.value!!.x.toDouble(), pic2.value!!.y.toDouble(), geo2.value!!),
        )
    } else null
    // Keyed on the flag, so onApply runs when the flag changes and is true, using the points list
    // of that composition; the flag is never set back to false here.
    LaunchedEffect(saving.value) {
        if (saving.value) points?.let(onApply)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Place picture on the map",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge)
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(sel.intValue == 0, { sel.intValue = 0 }, label = {
                        Text(
                            if (pic1.value != null && geo1.value != null) "A" else "A — place",
                            softWrap = false,
                        )
                    })
                    FilterChip(sel.intValue == 1, { sel.intValue = 1 }, label = {
                        Text(
                            if (pic2.value != null && geo2.value != null) "B" else "B — place",
                            softWrap = false,
                        )
                    })
                }
                Text("1) Tap a recognisable feature on the picture. 2) Move the map so the ＋ is on the same feature and press “Use ＋”. Then do the same for point B, as far from A as possible.",
                    style = MaterialTheme.typography.bodySmall)
                // A null bitmap shows a progress bar in place of the picture, so no tap can be
                // recorded until the picture arrives.
                if (picture == null) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    // Picture area: tap to set the picture position for the selected point.
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxWidth().weight(1f).background(Color(0xFF202020)),
                    ) {
                        // Width over height; a 400×200 picture gives 2.0.
                        val ar = picture.width.toFloat() / picture.height.toFloat()
                        val w = maxWidth; val h = maxHeight
                        val iw: Dp; val ih: Dp
                        // Fits the picture inside the box without cropping: with ar 2.0 and a
                        // 300×300 dp box, w/h is 1.0, which is not above 2.0, so iw is 300 dp and
                        // ih is 150 dp; a wider box is limited by its height instead.
                        if (w / h > ar) { ih = h; iw = h * ar } else { iw = w; ih = w / ar }
                        // Picks the state holder for the selected point at composition time; the
                        // tap handler below writes to this holder.
                        val pictureSel = (if (sel.intValue == 0) pic1 else pic2)
                        Image(
                            bitmap = picture.asImageBitmap(),
                            contentDescription = "Picture to calibrate",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .width(iw).height(ih)
                                .pointerInput(sel.intValue) {
                                    // pointerInput is keyed on the selection, so the tap detector
                                    // restarts when A or B is chosen; with a fixed key the running
                                    // handler would keep writing to the holder it first captured.
                                    detectTapGestures { off ->
                                        val x = off.x * picture.width / size.width.toFloat()
                                        // size is the image node's size in pixels, so a tap is
                                        // scaled into picture pixels: a 1200 px wide picture shown
                                        // 600 px wide turns a tap at x 150 into x 300.
                                        val y = off.y * picture.height / size.height.toFloat()
                                        pictureSel.value = Offset(x, y)
                                    }
                                },
                        )
                        // Marks the stored point of the selected side only; ar2 turns picture
                        // pixels back into dp within the fitted size, measured from the top-left
                        // corner where the image also sits.
                        pictureSel.value?.let { o ->
                            Text("＋",
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(start = (ar2(o.x, picture.width, iw).value).dp,
                                        top = (ar2(o.y, picture.height, ih).value).dp),
                                color = Color.Red, fontSize = 26.sp)
                        }
                    }
                }
                // Map area: the control point is taken under the "+" at the map centre.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // Draws the placed geo points as A in red and B in blue so the user can see
                    // both on the map while aligning the other.
                    ParaMap(
                        backdrop?.uri,
                        controller,
                        mapOf(MapStyleBuilder.Group.MARKERS to GeoJson.collection(listOfNotNull(
                            geo1.value?.let { GeoJson.point(it, mapOf("color" to "#FF3B30", "label" to "A")) },
                            geo2.value?.let { GeoJson.point(it, mapOf("color" to "#2962FF", "label" to "B")) },
                        ))),
                        Modifier.fillMaxSize(),
                        gnssPoint,
                        14.0,
                    )
                    // Overlay at the map box centre; the button below stores controller.center, so
                    // this glyph marks the position that will be saved.
                    Text("+", modifier = Modifier.align(Alignment.Center),
                        color = Color.Black, style = MaterialTheme.typography.headlineMedium)
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = {
                        // pair the selected point with the map position under the "+"
                        val c = controller.center
                        if (sel.intValue == 0) {
                            geo1.value = c
                            // After A gets its map position, selection moves on to B only if B has
                            // no picture position yet.
                            if (pic2.value == null) sel.intValue = 1
                        } else {
                            // Setting B never changes the selection.
                            geo2.value = c
                        }
                    }) {
                        Text(if (sel.intValue == 0) "Use ＋ for A" else "Use ＋ for B")
                    }
                    // Sets the flag the effect above watches; enabled only while a complete list
                    // exists.
                    Button(onClick = { saving.value = true }, enabled = points != null) {
                        Icon(Icons.Filled.Check, null); Text("Apply")
                    }
                    if (pic1.value != null && pic2.value != null && geo1.value != null && geo2.value != null) {
                        val cp1 = ImageCalibration.ControlPoint(pic1.value!!.x.toDouble(), pic1.value!!.y.toDouble(), geo1.value!!)
                        val cp2 = ImageCalibration.ControlPoint(pic2.value!!.x.toDouble(), pic2.value!!.y.toDouble(), geo2.value!!)
                        // Rebuilds the same two control points to show the scale; when
                        // metresPerPixel returns null, no scale text appears.
                        val mpp = ImageCalibration.metresPerPixel(cp1, cp2)
                        if (mpp != null) {
                            // String.format uses the default locale, so the decimal separator
                            // follows the device setting.
                            Text(String.format("%.2f m/pixel", mpp),
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/** Scale a picture pixel coordinate into displayed dp given fit dims. */
private fun ar2(v: Float, pixels: Int, dp: Dp): Dp = dp * (v / pixels.toFloat())
