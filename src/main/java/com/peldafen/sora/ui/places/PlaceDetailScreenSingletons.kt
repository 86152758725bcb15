/*
 * Holds every text and icon slot of the place detail screen as a composable lambda stored in a val
 * of a single object, so each lambda is created once and the same instance is handed over on every
 * recomposition instead of a new one per call. The lambdas are grouped by where they go: top bar,
 * overflow menu, body buttons and dialog buttons. Those typed RowScope.() -> Unit match the
 * content slot of Material 3 buttons, while the plain () -> Unit ones suit titles, icons, menu
 * item text and labels.
 */
package com.peldafen.sora.ui.places

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stable composable lambdas for the slots of **PlaceDetailScreen**.
 */
object PlaceDetailScreenSingletons {
    // --- Top bar composables ----------------------------------------------------------------
    val placeDetailTitle: @Composable () -> Unit = { Text("Place") }
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and the second argument is the
     * content description that accessibility services read out.
     */
    val placeDetailBackIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    /**
     * Same icon and description as placeDetailBackIcon, held as a separate lambda instance.
     */
    val placeDetailBackIcon2: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    /**
     * The content description says Rename, not Edit, so screen readers announce the action rather
     * than the icon.
     */
    val placeDetailEditIcon: @Composable () -> Unit = { Icon(Icons.Filled.Edit, "Rename") }
    val placeDetailMoreIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.MoreVert, "More actions") }

    // --- More menu composables --------------------------------------------------------------
    val placeDetailMenuDuplicate: @Composable () -> Unit = { Text("Duplicate") }
    val placeDetailMenuReverse: @Composable () -> Unit = { Text("Reverse direction") }
    val placeDetailMenuAddElevations: @Composable () -> Unit = { Text("Add elevations from terrain") }
    val placeDetailMenuConvertToArea: @Composable () -> Unit = { Text("Convert to area") }
    val placeDetailMenuConvertToRoute: @Composable () -> Unit = { Text("Convert to route") }
    val placeDetailMenuDelete: @Composable () -> Unit = { Text("Delete") }

    // --- Body composables -------------------------------------------------------------------
    val placeDetailShareImageButton: @Composable RowScope.() -> Unit = { Text("📸 Share image") }
    val placeDetailNavigateButton: @Composable RowScope.() -> Unit = { Text("Navigate") }
    val placeDetailShowOnMapButton: @Composable RowScope.() -> Unit = { Text("Show on map") }
    val placeDetailShareButton: @Composable RowScope.() -> Unit = { Text("Share / export") }
    val placeDetailAddElevationsButton: @Composable RowScope.() -> Unit = { Text("Add elevations from terrain") }
    val placeDetailEditDescriptionButton: @Composable RowScope.() -> Unit = { Text("Edit description") }
    val placeDetailDescriptionLabel: @Composable () -> Unit = { Text("Description") }
    val placeDetailSaveButton: @Composable RowScope.() -> Unit = { Text("Save") }
    val placeDetailCancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    // --- Dialog composables -----------------------------------------------------------------
    val placeDetailDeleteConfirm: @Composable RowScope.() -> Unit = { Text("Delete") }
    val placeDetailDeleteDismiss: @Composable RowScope.() -> Unit = { Text("Keep") }
    val placeDetailResumeTrack: @Composable RowScope.() -> Unit = { Text("Resume recording this track") }
}
