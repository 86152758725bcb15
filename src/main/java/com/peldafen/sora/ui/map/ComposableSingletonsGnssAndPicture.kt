/*
 * Holds fixed Compose lambdas for reuse: two Close icons and five text labels, the labels typed as
 * RowScope content so they fit a Material 3 button's content slot.
 */
package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGnssAndPicture {

    val closeIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "Close")
        }

    val toGpsButton: @Composable RowScope.() -> Unit = {
            Text("To GPS")
        }

    val toTerrainMapButton: @Composable RowScope.() -> Unit = {
            Text("To terrain map")
        }

    val knownAltitudeButton: @Composable RowScope.() -> Unit = {
            Text("Known altitude\u2026")
        }

    val autoButton: @Composable RowScope.() -> Unit = {
            Text("Auto")
        }

    /**
     * Draws the same glyph as closeIcon; only the content description given to accessibility
     * services differs.
     */
    val cancelIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "Cancel")
        }

    val saveButton: @Composable RowScope.() -> Unit = {
            Text("Save")
        }
}
