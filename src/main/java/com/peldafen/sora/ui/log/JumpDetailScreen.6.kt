package com.peldafen.sora.ui.log

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.maps.DzLayers
import com.peldafen.sora.core.maps.GeoJson
import com.peldafen.sora.core.maps.MapStyleBuilder
import com.peldafen.sora.ui.mapcore.ParaMap
import com.peldafen.sora.ui.mapcore.ParaMapController
import com.peldafen.sora.ui.mapcore.rememberMapStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable private fun TrackMap(j: JumpEntity, track: List<GeoPoint>, target: GeoPoint?, settings: Settings) {
    // Stored landing coordinates win only when both are present; otherwise the last track point is
    // used, and an empty track leaves no landing marker.
    val landing = if (j.landingLat != null && j.landingLon != null) GeoPoint(j.landingLat!!, j.landingLon!!) else track.lastOrNull()
    val ctrl = remember { ParaMapController() }
    val style by rememberMapStyle(settings)
    // Keyed on the style URI, so the view refits each time a style loads but not when only the
    // track changes; fitting before a style exists is skipped.
    LaunchedEffect(style?.uri) {
        if (style != null) ctrl.fit(track)
    }
    ParaMap(
        style?.uri,
        ctrl,
        sources = remember(track, target, landing) {
            // Rebuilt only when track, target or landing change, so recomposition does not resend
            // the sources.
            mapOf(
                MapStyleBuilder.Group.TRACKS to DzLayers.track(track),
                MapStyleBuilder.Group.MARKERS to GeoJson.collection(
                    listOfNotNull(
                        landing?.let { GeoJson.point(it, mapOf("color" to "#FF3B30", "radius" to 7, "label" to "Landing")) },
                        target?.let { GeoJson.point(it, mapOf("color" to "#FF8A00", "radius" to 7, "label" to "Target")) },
                    )),
            )
        },
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(12.dp)),
        initialCenter = landing ?: track.firstOrNull(),
        initialZoom = 14.0,
    )
}

@Composable private fun UriThumbnail(uri: Uri) {
    val ctx = LocalContext.current
    // Starts as null and restarts when the URI changes; nothing is drawn until decoding finishes,
    // or at all if it yields null.
    val bmp by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { loadUriBitmap(ctx, uri) }
    }
    bmp?.let {
        Image(bitmap = it.asImageBitmap(), contentDescription = null,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
    }
}

/**
 * For example, "-1,5a" becomes "15": signs and commas are dropped.
 */
@Composable private fun NumberField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    // Only digits and decimal points are passed on
    OutlinedTextField(value = value, onValueChange = { s -> onChange(s.filter { it.isDigit() || it == '.' }) },
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = modifier)
}
