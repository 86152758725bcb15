/*
 * Holds fixed composable lambdas, icons with content descriptions and plain text labels, as vals
 * on a single object. Each is built once when the object is first used, so every caller gets the
 * same lambda instance. Lambdas with a RowScope receiver fit slots that place content in a row,
 * such as button content. The others fit plain slots such as icons, labels, titles and dialog
 * text. Nothing is captured, so the vals hold no state.
 */
package com.peldafen.sora.ui.log

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by JumpDetailScreen.
internal object ComposableSingletonsJumpDetailScreen {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and the "Back" string is the
     * description that accessibility services read.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    internal val replay3dIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ViewInAr, "3D replay")
    }

    internal val shareJumpIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, "Share jump")
    }

    internal val deleteJumpIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, "Delete jump")
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so this can be
     * passed straight in as button content.
     */
    internal val replay3dButton: @Composable RowScope.() -> Unit = {
        Text("3D replay")
    }

    internal val exportGpxButton: @Composable RowScope.() -> Unit = {
        Text("Export GPX")
    }

    internal val exportKmlButton: @Composable RowScope.() -> Unit = {
        Text("Export KML")
    }

    internal val saveToPlacesButton: @Composable RowScope.() -> Unit = {
        Text("Save to Places")
    }

    internal val openButton: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val sendLinkButton: @Composable RowScope.() -> Unit = {
        Text("Send link")
    }

    internal val updateOrChangeButton: @Composable RowScope.() -> Unit = {
        Text("Update / change")
    }

    /**
     * The error color is read from MaterialTheme each time the lambda is composed, so it follows
     * the current theme even though the lambda itself is shared.
     */
    internal val deleteOnlineCopyButton: @Composable RowScope.() -> Unit = {
        Text("Delete online copy", color = MaterialTheme.colorScheme.error)
    }

    internal val jumpNumberLabel: @Composable () -> Unit = {
        Text("Jump #")
    }

    internal val dropZoneLabel: @Composable () -> Unit = {
        Text("Drop zone")
    }

    internal val aircraftLabel: @Composable () -> Unit = {
        Text("Aircraft")
    }

    internal val notesLabel: @Composable () -> Unit = {
        Text("Notes, skills, instructor")
    }

    internal val addPhotosButton: @Composable RowScope.() -> Unit = {
        Text("+ Add photos")
    }

    /**
     * OK and Cancel here have their own vals, apart from the Cancel used by the delete-jump
     * dialog.
     */
    internal val datePickerOkButton: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val datePickerCancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The error color on Delete, and none on Keep, marks which choice removes the online copy.
     */
    internal val deleteOnlineCopyConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteOnlineCopyKeepButton: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }

    internal val deleteOnlineCopyTitle: @Composable () -> Unit = {
        Text("Delete the online copy?")
    }

    internal val deleteOnlineCopyText: @Composable () -> Unit = {
        Text("The link stops working for everyone. The jump stays in your logbook.")
    }

    internal val deleteJumpConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val deleteJumpCancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val deleteJumpText: @Composable () -> Unit = {
        Text("This removes the entry and its recorded track.")
    }

    /**
     * This is a plain () -> Unit with no RowScope receiver, so it fits a label slot rather than
     * button content.
     */
    internal val includeClimbLabel: @Composable () -> Unit = {
        Text("Include climb")
    }
}
