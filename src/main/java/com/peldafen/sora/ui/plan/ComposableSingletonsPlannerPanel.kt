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
    // lambda-1: undo control
    internal val `lambda-1`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo") }

    // lambda-2: redo control
    internal val `lambda-2`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.Redo, contentDescription = "Redo") }

    // lambda-3: more-actions control
    internal val `lambda-3`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "More planner actions") }

    // lambda-4: reverse direction item
    internal val `lambda-4`: @Composable () -> Unit = { Text("Reverse direction") }

    // lambda-5: back-to-start item
    internal val `lambda-5`: @Composable () -> Unit = { Text("Back to start (round trip)") }

    // lambda-6: retry-routing item
    internal val `lambda-6`: @Composable () -> Unit = { Text("Retry routing") }

    // lambda-7: open-3d item
    internal val `lambda-7`: @Composable () -> Unit = { Text("3D view") }

    // lambda-8: navigate-along item
    internal val `lambda-8`: @Composable () -> Unit = { Text("Navigate along it") }

    // lambda-9: download offline item
    internal val `lambda-9`: @Composable () -> Unit = { Text("Download maps for offline") }

    // lambda-10: clear route item
    internal val `lambda-10`: @Composable () -> Unit = { Text("Clear route") }

    // lambda-11: close control
    internal val `lambda-11`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Close the planner (the plan is kept)") }

    // lambda-12: paths-snapping chip
    internal val `lambda-12`: @Composable () -> Unit = { Text("Follow paths") }

    // lambda-13: straight-snapping chip
    internal val `lambda-13`: @Composable () -> Unit = { Text("Straight lines") }

    // lambda-14: add button
    internal val `lambda-14`: @Composable (RowScope.() -> Unit) = { Text("Add ＋") }

    // lambda-15: details button
    internal val `lambda-15`: @Composable (RowScope.() -> Unit) = { Text("Details") }

    // lambda-16: 3D button
    internal val `lambda-16`: @Composable (RowScope.() -> Unit) = { Text("3D") }

    // lambda-17: download button content
    internal val `lambda-17`: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Download maps")
    }

    // lambda-18: clear-route button content
    internal val `lambda-18`: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Clear route")
    }

    // lambda-19: empty slot
    internal val `lambda-19`: @Composable () -> Unit = {  }

    // lambda-20: deselect control
    internal val `lambda-20`: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Close, contentDescription = "Deselect") }

    // lambda-21: move-to button
    internal val `lambda-21`: @Composable (RowScope.() -> Unit) = { Text("Move to ＋") }

    // lambda-22: name button
    internal val `lambda-22`: @Composable (RowScope.() -> Unit) = { Text("Name") }

    // lambda-23: delete button
    internal val `lambda-23`: @Composable (RowScope.() -> Unit) = { Text("Delete") }

    // lambda-24: paths choice
    internal val `lambda-24`: @Composable () -> Unit = { Text("Paths") }

    // lambda-25: straight choice
    internal val `lambda-25`: @Composable () -> Unit = { Text("Straight") }
}
