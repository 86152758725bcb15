package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Extracted static Composable lambdas. */
internal object ComposableSingletonsPlannerPanel {
    // undoIcon: undo control
    internal val undoIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo") }

    // redoIcon: redo control
    internal val redoIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Redo, contentDescription = "Redo") }

    // moreActionsIcon: more-actions control
    internal val moreActionsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "More planner actions") }

    // reverseDirectionMenuItem: reverse direction item
    internal val reverseDirectionMenuItem: @Composable () -> Unit = { Text("Reverse direction") }

    // backToStartMenuItem: back-to-start item
    internal val backToStartMenuItem: @Composable () -> Unit = { Text("Back to start (round trip)") }

    // retryRoutingMenuItem: retry-routing item
    internal val retryRoutingMenuItem: @Composable () -> Unit = { Text("Retry routing") }

    // view3dMenuItem: open-3d item
    internal val view3dMenuItem: @Composable () -> Unit = { Text("3D view") }

    // navigateAlongMenuItem: navigate-along item
    internal val navigateAlongMenuItem: @Composable () -> Unit = { Text("Navigate along it") }

    // downloadMapsMenuItem: download offline item
    internal val downloadMapsMenuItem: @Composable () -> Unit = { Text("Download maps for offline") }

    // clearRouteMenuItem: clear route item
    internal val clearRouteMenuItem: @Composable () -> Unit = { Text("Clear route") }

    // closePlannerIcon: close control
    internal val closePlannerIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Close the planner (the plan is kept)") }

    // followPathsChip: paths-snapping chip
    internal val followPathsChip: @Composable () -> Unit = { Text("Follow paths") }

    // straightLinesChip: straight-snapping chip
    internal val straightLinesChip: @Composable () -> Unit = { Text("Straight lines") }

    // addButton: add button
    internal val addButton: @Composable (RowScope.() -> Unit) = { Text("Add ＋") }

    // detailsButton: details button
    internal val detailsButton: @Composable (RowScope.() -> Unit) = { Text("Details") }

    // view3dButton: 3D button
    internal val view3dButton: @Composable (RowScope.() -> Unit) = { Text("3D") }

    // downloadMapsButton: download button content
    internal val downloadMapsButton: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Download maps")
    }

    // clearRouteButton: clear-route button content
    internal val clearRouteButton: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Clear route")
    }

    // emptySlot: empty slot
    internal val emptySlot: @Composable () -> Unit = {  }

    // deselectIcon: deselect control
    internal val deselectIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Deselect") }

    // moveToButton: move-to button
    internal val moveToButton: @Composable (RowScope.() -> Unit) = { Text("Move to ＋") }

    // nameButton: name button
    internal val nameButton: @Composable (RowScope.() -> Unit) = { Text("Name") }

    // deleteButton: delete button
    internal val deleteButton: @Composable (RowScope.() -> Unit) = { Text("Delete") }

    // pathsChip: paths choice
    internal val pathsChip: @Composable () -> Unit = { Text("Paths") }

    // straightChip: straight choice
    internal val straightChip: @Composable () -> Unit = { Text("Straight") }
}
