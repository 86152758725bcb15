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
    // undo control
    internal val undoIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo") }

    // redo control
    internal val redoIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Redo, contentDescription = "Redo") }

    // more-actions control
    internal val moreActionsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "More planner actions") }

    // reverse direction item
    internal val reverseDirectionMenuItem: @Composable () -> Unit = { Text("Reverse direction") }

    // back-to-start item
    internal val backToStartMenuItem: @Composable () -> Unit = { Text("Back to start (round trip)") }

    // retry-routing item
    internal val retryRoutingMenuItem: @Composable () -> Unit = { Text("Retry routing") }

    // open-3d item
    internal val view3dMenuItem: @Composable () -> Unit = { Text("3D view") }

    // navigate-along item
    internal val navigateAlongMenuItem: @Composable () -> Unit = { Text("Navigate along it") }

    // download offline item
    internal val downloadMapsMenuItem: @Composable () -> Unit = { Text("Download maps for offline") }

    // clear route item
    internal val clearRouteMenuItem: @Composable () -> Unit = { Text("Clear route") }

    // close control
    internal val closePlannerIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Close the planner (the plan is kept)") }

    // paths-snapping chip
    internal val followPathsChip: @Composable () -> Unit = { Text("Follow paths") }

    // straight-snapping chip
    internal val straightLinesChip: @Composable () -> Unit = { Text("Straight lines") }

    // add button
    internal val addButton: @Composable (RowScope.() -> Unit) = { Text("Add ＋") }

    // details button
    internal val detailsButton: @Composable (RowScope.() -> Unit) = { Text("Details") }

    // 3D button
    internal val view3dButton: @Composable (RowScope.() -> Unit) = { Text("3D") }

    // download button content
    internal val downloadMapsButton: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Download maps")
    }

    // clear-route button content
    internal val clearRouteButton: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Clear route")
    }

    // empty slot
    internal val emptySlot: @Composable () -> Unit = {  }

    // deselect control
    internal val deselectIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Deselect") }

    // move-to button
    internal val moveToButton: @Composable (RowScope.() -> Unit) = { Text("Move to ＋") }

    // name button
    internal val nameButton: @Composable (RowScope.() -> Unit) = { Text("Name") }

    // delete button
    internal val deleteButton: @Composable (RowScope.() -> Unit) = { Text("Delete") }

    // paths choice
    internal val pathsChip: @Composable () -> Unit = { Text("Paths") }

    // straight choice
    internal val straightChip: @Composable () -> Unit = { Text("Straight") }
}
