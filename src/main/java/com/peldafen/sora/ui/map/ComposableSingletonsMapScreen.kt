/*
 * Holds fixed composable content for the map screen's text slots. Each property is a lambda that
 * draws one label or notice, and the screen passes these in as button contents, dialog titles and
 * field labels. Because they live in an object, each lambda is created once, and the same instance
 * is handed over on every call. Receiver types follow the slot that takes them: RowScope for
 * button content, ColumnScope for the card body, and none for titles and labels.
 */
package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * This file collects the stable singleton lambdas for [MapScreenKt].
 */
internal object ComposableSingletonsMapScreen {
    /**
     * The ColumnScope receiver lets this run as a card's content, and the 10 dp padding insets the
     * notice from the card edges.
     */
    val baseMapUnavailableCard: @Composable ColumnScope.() -> Unit = {
        Text("Base map not available offline yet. Connect once, or download an area for offline use.", modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall)
    }
    val useMapCentreButton: @Composable RowScope.() -> Unit = {
        Text("Or use the map centre (+)")
    }
    /**
     * Draws nothing, for a slot that must be filled but should stay blank.
     */
    val emptySlot: @Composable () -> Unit = {
    }
    val closeButton: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    val addToMapTitle: @Composable () -> Unit = {
        Text("Add to the map")
    }
    val createButton: @Composable RowScope.() -> Unit = {
        Text("Create")
    }
    val createCancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val createNameLabel: @Composable () -> Unit = {
        Text("Name")
    }
    val saveButton: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    val saveCancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val deleteAreaKeepButton: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }
    val deleteAreaConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
    val dzEditorDoneButton: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
    val createDzAtCentreButton: @Composable RowScope.() -> Unit = {
        Text("Create DZ at map centre")
    }
    val undoPointButton: @Composable RowScope.() -> Unit = {
        Text("Undo")
    }
    val saveAreaButton: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    /**
     * Three separate Cancel lambdas exist, for create, save and the DZ editor, so editing one
     * label leaves the others unchanged.
     */
    val dzEditorCancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val landingAreaButton: @Composable RowScope.() -> Unit = {
        Text("Landing area")
    }
    val targetButton: @Composable RowScope.() -> Unit = {
        Text("Target")
    }
    val alternateOutButton: @Composable RowScope.() -> Unit = {
        Text("Alternate out")
    }
    val hazardButton: @Composable RowScope.() -> Unit = {
        Text("Hazard")
    }
    val moveDzPinButton: @Composable RowScope.() -> Unit = {
        Text("Move DZ pin")
    }
    /**
     * Shows the same text as createNameLabel but is a separate instance.
     */
    val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }
}
