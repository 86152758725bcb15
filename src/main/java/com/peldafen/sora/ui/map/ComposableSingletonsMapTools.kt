/*
 * Keeps the map tools' fixed icon and label content as composable lambdas on one internal object,
 * so each property returns the same lambda instance wherever it is passed. Lambdas with a RowScope
 * receiver fit Row-based content slots such as Material 3 button content, while those without a
 * receiver fit plain composable slots.
 */
package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsMapTools {
    // Shared, state-free composable lambdas used by the map tools UI.

    val emptyLambda: @Composable () -> Unit = {}
    /**
     * The 8.dp padding surrounds the icon itself, and the content description is what
     * accessibility services read.
     */
    val moreVertIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "More map tools",
            modifier = Modifier.padding(8.dp),
        )
    }
    val startAtLocationText: @Composable RowScope.() -> Unit = {
        Text("Start at my location")
    }
    /**
     * The label uses the full-width plus sign (U+FF0B), not the ASCII plus.
     */
    val addPointText: @Composable RowScope.() -> Unit = {
        Text("Add point at ＋")
    }
    /**
     * Unlike the other labels, this one has no RowScope receiver, so it suits plain composable
     * slots.
     */
    val straightText: @Composable () -> Unit = {
        Text("Straight")
    }
    /**
     * The auto-mirrored icon flips horizontally in right-to-left layouts.
     */
    val undoIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo last point")
    }
    val navigateText: @Composable RowScope.() -> Unit = {
        Text("Navigate")
    }
    val detailsText: @Composable RowScope.() -> Unit = {
        Text("Details")
    }
    val stopText: @Composable RowScope.() -> Unit = {
        Text("Stop")
    }
    /**
     * Close comes in two forms, this icon and the RowScope text below, for the two kinds of slot.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Close")
    }
    val closeText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
