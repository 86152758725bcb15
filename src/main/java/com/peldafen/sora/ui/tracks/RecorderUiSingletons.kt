package com.peldafen.sora.ui.tracks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static composable lambdas used by the recorder screen (labels, icons, button contents).
 *
 * Because each instance lives in this object, callers get the same reference on every
 * recomposition, which keeps their slot arguments equal and lets them skip. The bodies read
 * nothing that can change.
 */
object RecorderUiSingletons {
    // --- Start form -------------------------------------------------------------------------
    val nameLabel: @Composable () -> Unit = { Text("Name (optional)") }

    /** The placeholder text for the name field. */
    val namePlaceholder: @Composable () -> Unit = { Text("e.g. Morning walk to the DZ") }
    val autoDetectChip: @Composable () -> Unit = { Text("✨ Auto-detect") }

    /**
     * RowScope receivers fit the content slot of a Row-based container such as a button. The
     * scope itself is never read.
     */
    val allowButton: @Composable RowScope.() -> Unit = { Text("Allow") }

    /**
     * The icon has no content description because the "Start recording" text beside it carries
     * the meaning; a description here would make screen readers announce it twice. An 8 dp gap
     * separates them; the other icon-and-label rows below use 4 dp.
     */
    val startButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.FiberManualRecord, null)
        Spacer(Modifier.width(8.dp))
        Text("Start recording", style = MaterialTheme.typography.titleMedium)
    }

    // --- Running controls ---------------------------------------------------------------------
    /** These icons stand alone with no text, so the description is the only accessible label. */
    val resumeIcon: @Composable () -> Unit = { Icon(Icons.Filled.PlayArrow, "Resume recording") }
    val pauseIcon: @Composable () -> Unit = { Icon(Icons.Filled.Pause, "Pause recording") }
    val stopIcon: @Composable () -> Unit = { Icon(Icons.Filled.Stop, "Stop and save") }

    /** Here the icon is decorative, next to the "Rename" text, and sized explicitly to 18 dp. */
    val renameButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Edit, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Rename")
    }

    /** The same text as [autoDetectChip] but its own instance, for the running panel. */
    val autoDetectRunningChip: @Composable () -> Unit = { Text("✨ Auto-detect") }

    /** The same icon, 4 dp spacer and label layout as the rename entry. */
    val waypointButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.AddLocationAlt, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Waypoint")
    }
    val photoButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.AddAPhoto, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Photo")
    }

    /** A text-only content slot, unlike the neighbouring entries in this row. */
    val shareLiveButton: @Composable RowScope.() -> Unit = { Text("📡 Share live") }

    /** The list icon comes from the AutoMirrored set, so it flips in right-to-left layouts. */
    val allTracksButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.List, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("All tracks")
    }

    // --- Mini bar and saved-track bar ----------------------------------------------------------
    /** Unlike [stopIcon], this one is tinted in the recording red. */
    val miniBarStopIcon: @Composable () -> Unit = { Icon(Icons.Filled.Stop, "Stop and save", tint = recordRed) }
    val shareButton: @Composable RowScope.() -> Unit = { Text("Share") }
    val detailsButton: @Composable RowScope.() -> Unit = { Text("Details") }
    val resumeButton: @Composable RowScope.() -> Unit = { Text("Resume") }
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Close") }
}
