/*
 * Embeds a MapLibre MapView in Compose and links it to a ParaMapController. The view is created
 * once, follows the host lifecycle, and on dispose clears the controller's map and style before it
 * is destroyed. When the map is ready, the composable sets gestures, the compass and the starting
 * camera, and registers listeners that read callbacks through updated state, so new lambdas take
 * effect without registering again. Each style load bumps a token on the controller, so only the
 * newest load reaches onStyleLoaded and applyLocation.
 */
package com.peldafen.sora.ui.mapcore

import android.os.SystemClock
import android.view.Gravity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.maps.MapStyleBuilder
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

internal fun GeoPoint.ll(): LatLng = LatLng(lat, lon)

@Composable
fun ParaMap(
  styleUri: String?,
  controller: ParaMapController,
  groups: Map<MapStyleBuilder.Group, String>,
  modifier: Modifier = Modifier,
  initialCenter: GeoPoint? = null,
  initialZoom: Double = 13.0,
  showMyLocation: Boolean = false,
  orientation: String = "NORTH",
  followMe: Boolean = false,
  interactive: Boolean = true,
  onClick: ((GeoPoint) -> Boolean)? = null,
  onLongClick: ((GeoPoint) -> Boolean)? = null,
  onCameraIdle: ((CameraInfo) -> Unit)? = null,
  onCameraMove: ((CameraInfo) -> Unit)? = null,
  onFollowDismissed: (() -> Unit)? = null,
) {
  val app = LocalContext.current
  val owner = LocalLifecycleOwner.current

  val onClickState = rememberUpdatedState(onClick)
  val onLongClickState = rememberUpdatedState(onLongClick)
  val onIdleState = rememberUpdatedState(onCameraIdle)
  val onMoveState = rememberUpdatedState(onCameraMove)
  val onFollowDismissedState = rememberUpdatedState(onFollowDismissed)
  // Keyed on the state holder, which stays the same object, so this lambda persists and always
  // calls the latest onFollowDismissed.
  val dismissCb: () -> Unit = remember(onFollowDismissedState) { { onFollowDismissedState.value?.invoke() } }
  controller.onFollowDismissed = dismissCb

  // Time of the last camera-move callback, used to throttle move events.
  val lastMoveEmit = remember { longArrayOf(0L) }

  // MapLibre.getInstance runs before the MapView is constructed, and onCreate gets no saved state;
  // remember keeps one view for the life of this composition.
  val mapView = remember {
    MapLibre.getInstance(app)
    MapView(app).apply { onCreate(null) }
  }

  DisposableEffect(owner) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> mapView.onStart()
        Lifecycle.Event.ON_RESUME -> mapView.onResume()
        Lifecycle.Event.ON_PAUSE -> mapView.onPause()
        Lifecycle.Event.ON_STOP -> mapView.onStop()
        else -> Unit
      }
    }
    owner.lifecycle.addObserver(observer)
    if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
    if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
    // The controller's references are cleared before the view is torn down, so nothing reaches a
    // destroyed map through the controller.
    onDispose {
      owner.lifecycle.removeObserver(observer)
      controller.map = null
      controller.style = null
      mapView.onPause()
      mapView.onStop()
      mapView.onDestroy()
    }
  }

  LaunchedEffect(mapView) {
    mapView.getMapAsync { maplibre ->
      controller.map = maplibre
      maplibre.uiSettings.apply {
        isCompassEnabled = true
        compassGravity = Gravity.TOP or Gravity.END
        setCompassMargins(0, 220, 24, 0)
        isLogoEnabled = false
        attributionGravity = Gravity.START or Gravity.BOTTOM
        // The interactive flag is read only here, when the map first becomes ready, because this
        // effect is keyed on mapView alone.
        isRotateGesturesEnabled = interactive
        isScrollGesturesEnabled = interactive
        isZoomGesturesEnabled = interactive
        isTiltGesturesEnabled = false
      }
      if (initialCenter != null) {
        maplibre.cameraPosition = CameraPosition.Builder()
          .target(initialCenter.ll())
          .zoom(initialZoom)
          .build()
      }
      // Returning true consumes the click; with no callback, the result is false.
      maplibre.addOnMapClickListener { p ->
        onClickState.value?.invoke(GeoPoint(p.latitude, p.longitude)) ?: false
      }
      maplibre.addOnMapLongClickListener { p ->
        onLongClickState.value?.invoke(GeoPoint(p.latitude, p.longitude)) ?: false
      }
      maplibre.addOnCameraIdleListener {
        // If controller.camera() throws, this idle event is dropped rather than passed on.
        runCatching { controller.camera() }.getOrNull()?.let { onIdleState.value?.invoke(it) }
      }
      maplibre.addOnCameraMoveListener {
        val cb = onMoveState.value ?: return@addOnCameraMoveListener
        val now = SystemClock.uptimeMillis()
        // With a 100 ms gap, moves at 1000, 1050 and 1100 emit at 1000 and 1100 only, because 1100
        // − 1000 is not below 100.
        if (now - lastMoveEmit[0] < 100L) return@addOnCameraMoveListener
        lastMoveEmit[0] = now
        runCatching { controller.camera() }.getOrNull()?.let { cb(it) }
      }
    }
  }

  LaunchedEffect(styleUri, mapView) {
    if (styleUri == null) return@LaunchedEffect
    mapView.getMapAsync { maplibre ->
      controller.style = null
      // If style A is requested and then style B, the token becomes 2, so A's callback still holds
      // 1 and returns early.
      controller.styleToken++
      val token = controller.styleToken
      maplibre.setStyle(Style.Builder().fromUri(styleUri)) { style ->
        // A newer style request superseded this one.
        if (token != controller.styleToken) return@setStyle
        controller.onStyleLoaded(style)
        // Location is applied only after the new style is live, because controller.style was
        // cleared at the start of this load.
        controller.applyLocation(app, showMyLocation, orientation, followMe)
      }
    }
  }

  // The styleVersion key makes this effect rerun after the controller records a new style, as well
  // as when a location setting changes.
  LaunchedEffect(showMyLocation, orientation, followMe, controller.styleVersion) {
    controller.applyLocation(app, showMyLocation, orientation, followMe)
  }

  SideEffect {
    // Every entry is pushed again after each composition, including groups whose values did not
    // change.
    groups.forEach { (group, value) -> controller.setGroup(group, value) }
  }

  // The factory returns the remembered view, so recomposition never builds a second MapView.
  AndroidView(factory = { mapView }, modifier = modifier)
}
