/*
 * Supplies the fixed texts and icons of the places sheet as composable lambdas kept in one object,
 * so each is built once and passed to its slot as the same instance on every recomposition. Icons
 * carry a content description for accessibility, and the RowScope lambdas fit Material 3 button
 * content. The LazyItemScope lambdas are written for single items of a lazy list: an empty-state
 * message and a header above the pictures section.
 */
package com.peldafen.sora.ui.places

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stable composable lambdas for the slots of [PlacesSheet].
 */
object PlacesSheetSingletons {
    //region Header icons
    val importFileIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.FileOpen, "Import GPX, KML, KMZ, CSV, GeoJSON, IGC, Ozi, LOC or Shapefile")
    }
    val newFolderIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.CreateNewFolder, "New folder")
    }
    //endregion

    val searchPlacesText: @Composable () -> Unit = { Text("Search places") }

    /**
     * The message is joined from two literals. It is padded 16dp on all sides and styled with
     * bodyMedium from the MaterialTheme in effect where it is composed.
     */
    val noPlacesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No places yet. Long-press the map or use ＋ to add a waypoint, draw a route or area, or " +
                "import a file (GPX, KML/KMZ, CSV, GeoJSON, IGC, OziExplorer, LOC, zipped Shapefile).",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * A divider with 8dp above and below separates the section, then the title is inset 16dp left
     * and right in the titleSmall style.
     */
    val picturesHeaderItem: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text(
            "Pictures on the map",
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.titleSmall
        )
    }
    val deleteButton: @Composable RowScope.() -> Unit = { Text("Delete") }
    /**
     * Message text warning that deleting the folder also removes every placemark in it.
     */
    val folderDeleteMessage: @Composable () -> Unit = {
        Text("The folder and all placemarks in it are deleted. Export it first if you want a copy.")
    }
    val folderDeleteButton: @Composable RowScope.() -> Unit = { Text("Delete") }
    val folderKeepButton: @Composable RowScope.() -> Unit = { Text("Keep") }
    val folderActionsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.MoreVert, "Folder actions")
    }
    val shareExportMenuItem: @Composable () -> Unit = { Text("Share / export…") }
    val renameMenuItem: @Composable () -> Unit = { Text("Rename") }
    val deleteMenuItem: @Composable () -> Unit = { Text("Delete") }
    val detailsButton: @Composable RowScope.() -> Unit = { Text("Details") }
    val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val saveToFileButton: @Composable RowScope.() -> Unit = { Text("Save to file") }
    val shareButton: @Composable RowScope.() -> Unit = { Text("Share") }
    val cancelSecondButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
