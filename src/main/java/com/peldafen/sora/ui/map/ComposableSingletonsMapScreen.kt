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
     * Stored as object properties, each lambda is the same instance on every read, so passing one
     * never creates a new lambda. The ColumnScope receiver limits this one to column-scoped slots.
     */
    val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        Text("Base map not available offline yet. Connect once, or download an area for offline use.", modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall)
    }
    /**
     * RowScope matches the content slot of Material 3 buttons, so each RowScope value here can be
     * passed straight as button content.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Or use the map centre (+)")
    }
    /**
     * Emits no UI, giving callers a valid but empty slot.
     */
    val `lambda-3`: @Composable () -> Unit = {
    }
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    val `lambda-5`: @Composable () -> Unit = {
        Text("Add to the map")
    }
    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("Create")
    }
    /**
     * "Cancel" is repeated in separate values; editing one leaves the others unchanged.
     */
    val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val `lambda-8`: @Composable () -> Unit = {
        Text("Name")
    }
    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    val `lambda-10`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val `lambda-11`: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }
    val `lambda-12`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
    val `lambda-13`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
    val `lambda-14`: @Composable RowScope.() -> Unit = {
        Text("Create DZ at map centre")
    }
    val `lambda-15`: @Composable RowScope.() -> Unit = {
        Text("Undo")
    }
    val `lambda-16`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    val `lambda-17`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val `lambda-18`: @Composable RowScope.() -> Unit = {
        Text("Landing area")
    }
    val `lambda-19`: @Composable RowScope.() -> Unit = {
        Text("Target")
    }
    val `lambda-20`: @Composable RowScope.() -> Unit = {
        Text("Alternate out")
    }
    val `lambda-21`: @Composable RowScope.() -> Unit = {
        Text("Hazard")
    }
    val `lambda-22`: @Composable RowScope.() -> Unit = {
        Text("Move DZ pin")
    }
    val `lambda-23`: @Composable () -> Unit = {
        Text("Name")
    }
}
