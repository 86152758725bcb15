/*
 * Plans a walking route via the view model, then either reports failure or publishes it as the
 * navigation target with a summary.
 */
package com.peldafen.sora.ui.map

import androidx.compose.material3.SnackbarHostState
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.calc.UnitPrefs
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.geo.RouteProfile
import com.peldafen.sora.core.places.NavTarget

internal suspend fun planFootRoute(
    model: MapViewModel,
    from: GeoPoint,
    p: GeoPoint,
    snackbar: SnackbarHostState,
    container: AppContainer,
    units: UnitPrefs,
) {
    val path = model.route(from, p, RouteProfile.FOOT)
    // Null and empty paths both count as failure; last() below would throw on an empty list.
    if (path == null || path.points.isEmpty()) {
        snackbar.showSnackbar("No route found (online routing needs a connection)")
    } else {
        container.mapBus.target.value = NavTarget(
            "Route on foot",
            path.points.last(),
            path.points,
        )
        // Seconds become whole minutes by truncation: 1,619 s is 26.98, shown as 26 min.
        snackbar.showSnackbar(
            "Route ${Units.distance(path.distanceM, units)} · about ${(path.durationS / 60.0).toInt()} min",
        )
    }
}
