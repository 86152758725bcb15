/*
 * Holds fixed English text labels as composable lambdas in top-level values, so each lambda is
 * created once and passed as slot content instead of being rebuilt on every recomposition. Each
 * one only renders a Text with its string.
 */
package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these values fill Material3 button content slots, which take a
 * RowScope lambda.
 */
internal val addTileUrlWms: @Composable (RowScope.() -> Unit) = { Text("Add tile URL / WMS") }
internal val importMbTiles: @Composable (RowScope.() -> Unit) = { Text("Import MBTiles") }
/**
 * Values without a receiver fit plain composable slots such as titles and text field labels.
 */
internal val addMapSourceTitle: @Composable (() -> Unit) = { Text("Add a map source") }
internal val nameLabel: @Composable (() -> Unit) = { Text("Name") }
internal val tileUrlLabel: @Composable (() -> Unit) = { Text("Tile URL") }
internal val maxZoomLabel: @Composable (() -> Unit) = { Text("Max zoom") }
internal val addButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Add") }
internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
internal val currentMapViewLabel: @Composable (() -> Unit) = { Text("Current map view") }
internal val aroundMyDzLabel: @Composable (() -> Unit) = { Text("Around my DZ") }
/**
 * Shows the same text as nameLabel but is a separate value.
 */
internal val nameFieldLabel: @Composable (() -> Unit) = { Text("Name") }
internal val downloadLabel: @Composable (RowScope.() -> Unit) = { Text("Download") }
internal val pauseLabel: @Composable (RowScope.() -> Unit) = { Text("Pause") }
internal val resumeLabel: @Composable (RowScope.() -> Unit) = { Text("Resume") }
internal val showOnMapLabel: @Composable (RowScope.() -> Unit) = { Text("Show on map") }
