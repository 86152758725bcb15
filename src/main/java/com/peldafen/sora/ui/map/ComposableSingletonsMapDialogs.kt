/*
 * Holds fixed pieces of dialog UI as composable lambdas in the vals of one object, so each lambda
 * is created once and the same instance is passed on every use. Each one only draws a Text with a
 * constant string. The receiver type decides where it fits: RowScope ones go in row-shaped slots
 * such as button content, the LazyItemScope one is an item inside a lazy list, and the plain ones
 * fill title, tab, label or placeholder slots.
 */
package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, argument-free composable content used by the map dialogs.
 */
internal object ComposableSingletonsMapDialogs {
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Place, address, or coordinates (any format)")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * to one directly.
     */
    internal val searchOnlineLabel: @Composable RowScope.() -> Unit = {
        Text("Search online")
    }

    /**
     * Attribution text for use inside a lazy list, with 16 dp of padding on every side and the
     * theme's labelSmall style.
     */
    internal val nominatimAttribution: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Search \u00a9 OpenStreetMap contributors (Nominatim)",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val showLabel: @Composable RowScope.() -> Unit = {
        Text("Show")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val goLabel: @Composable RowScope.() -> Unit = {
        Text("Go")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val targetFinderTitle: @Composable () -> Unit = {
        Text("Target finder")
    }

    internal val coordinatesTab: @Composable () -> Unit = {
        Text("Coordinates")
    }

    internal val bearingDistanceTab: @Composable () -> Unit = {
        Text("Bearing & distance")
    }

    /**
     * Hint text that gives one example for each coordinate style: decimal latitude and longitude,
     * a UTM reference and an MGRS reference, separated by middle dots.
     */
    internal val coordinatesExample: @Composable () -> Unit = {
        Text("e.g. 28.99, 77.02 \u00b7 43R 696788 3208559 \u00b7 18TWL8073504700")
    }

    internal val fromMeLabel: @Composable () -> Unit = {
        Text("From me")
    }

    internal val fromMapLabel: @Composable () -> Unit = {
        Text("From map \uff0b")
    }

    /**
     * The label tells the user to enter the bearing in degrees from true north.
     */
    internal val bearingLabel: @Composable () -> Unit = {
        Text("Bearing (\u00b0 true)")
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val terrainTitle: @Composable () -> Unit = {
        Text("Contours & terrain")
    }

    internal val downloadTerrainLabel: @Composable RowScope.() -> Unit = {
        Text("Download terrain for this view")
    }

    internal val importHgtLabel: @Composable RowScope.() -> Unit = {
        Text("Import SRTM .hgt files")
    }

    internal val saveCurrentLabel: @Composable RowScope.() -> Unit = {
        Text("Save current")
    }

    /**
     * Renders the same text as closeLabel but is a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val closeWorkspacesLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val workspacesTitle: @Composable () -> Unit = {
        Text("Workspaces")
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
}
