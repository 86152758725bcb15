/*
 * Shows the places library as one scrolling list: a header with import, new-folder, search and
 * sort controls, then each folder's header followed by its matching places, then the picture
 * overlays. Folders, places, overlays, messages and the busy flag arrive from PlacesViewModel as
 * state flows; search filtering and grouping by folder are redone here on each recomposition, and
 * each folder's places are ordered by sorted. The new-folder, rename, delete and export dialogs
 * appear while their local state holders are set from the header or folder callbacks, and are
 * closed by clearing them on dismiss or save.
 */
package com.peldafen.sora.ui.places

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.geo.CoordFormat
import com.peldafen.sora.core.places.FolderEntity
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.points
import kotlinx.coroutines.launch

/**
 * The places library: folders with their waypoints, routes, areas and tracks, searchable and
 * sortable, plus the picture overlays. Folders can be created, shown or hidden on the map,
 * renamed, exported and deleted; files are imported as a new folder.
 *
 * Tapping a place focuses the map on it and hands its id to [onSelectPlace]; "Details" hands it
 * to [onOpenDetail].
 */
@Composable
fun PlacesScreen(
    settings: Settings,
    onSelectPlace: (Long) -> Unit,
    modifier: Modifier = Modifier,
    onOpenDetail: (Long) -> Unit = onSelectPlace,
) {
    // The app container comes from the context and feeds both the view model factory and the
    // last-known-location lookup below.
    val context = LocalContext.current
    val container = context.appContainer
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so this
    // factory only runs when none exists yet.
    val vm: PlacesViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        // The cast is unchecked because the factory always builds a PlacesViewModel, whatever
        // class is asked for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PlacesViewModel(container) as T
    })
    // Each collected flow recomposes the screen when it emits.
    val folders by vm.folders.collectAsState()
    val all by vm.all.collectAsState()
    val overlays by vm.overlays.collectAsState()
    val message by vm.message.collectAsState()
    val busy by vm.busy.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Query, sort and the new-folder flag use rememberSaveable, so they survive a configuration
    // change.
    var query by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf(PlaceSort.NAME) }
    var newFolder by rememberSaveable { mutableStateOf(false) }
    // The folder being renamed or deleted is kept with plain remember, so these two dialogs close
    // if the activity is recreated.
    var renaming by remember { mutableStateOf<FolderEntity?>(null) }
    var deleting by remember { mutableStateOf<FolderEntity?>(null) }
    // Kept as a MutableState object rather than a delegated var, so the holder itself can be
    // passed to exportFolder.
    val exporting = remember { mutableStateOf<ExportRequest?>(null) }
    // Nearest-first sorting and the "away" line need a position; the last known fix is enough.
    val here = remember {
        // A failure reading the last location becomes null, which leaves places in folder order
        // for distance sorting and drops the "away" text. With no keys, this is read once when the
        // screen enters composition and does not follow later movement.
        runCatching { container.sensors.locationRepository.getLastLocation() }.getOrNull()
            ?.let { GeoPoint(it.latitude, it.longitude) }
    }
    val format = CoordFormat.of(settings.coordFormat)

    // OpenDocument yields null when the picker is cancelled, and then nothing is imported.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.import(uri)
    }

    // Keyed on the message: a new message starts the effect, showSnackbar suspends until the
    // snackbar goes away, and clearing the message afterwards lets the same text be posted again.
    // A different message arriving meanwhile restarts the effect and cancels the snackbar on show.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            vm.message.value = null
        }
    }

    // The trimmed query treats a blank search as matching everything; "  lake " still matches
    // "Upper Lake" because the comparison ignores case.
    val q = query.trim()
    val matching = all.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
    // Only folders listed in folders are drawn, so places whose folderId matches none of them
    // never appear.
    val byFolder = matching.groupBy { it.folderId }

    Box(modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            // The header, search field and sort chips scroll with the list as a single item.
            item(key = "header") {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Places", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    // Any file type may be picked; the chosen document goes to vm.import.
                    IconButton(onClick = { importer.launch(arrayOf("*/*")) }, content = PlacesSheetSingletons.importFileIcon)
                    IconButton(onClick = { newFolder = true }, content = PlacesSheetSingletons.newFolderIcon)
                }
                // The progress bar shows only while the view model reports busy.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = PlacesSheetSingletons.searchPlacesText,
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                )
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per PlaceSort entry; the selected one decides the order inside
                    // every folder.
                    PlaceSort.entries.forEach { s ->
                        FilterChip(selected = sort == s, onClick = { sort = s }, label = { Text(s.label) })
                    }
                }
            }
            // Shown only when there are no places at all; a search that matches nothing just shows
            // no folders.
            if (all.isEmpty()) item(key = "empty", content = PlacesSheetSingletons.noPlacesItem)
            // With an empty query, folders with no places still show their header with a count of
            // 0.
            for (folder in folders) {
                val inFolder = byFolder[folder.id].orEmpty()
                // While searching, folders without a match are left out.
                if (q.isNotEmpty() && inFolder.isEmpty()) continue
                // Folder keys carry a prefix so they stay apart from place keys and overlay keys
                // in the same LazyColumn.
                item(key = "folder-${folder.id}") {
                    FolderHeader(
                        folder = folder,
                        count = inFolder.size,
                        onToggle = { vm.toggleFolder(folder) },
                        onExport = { scope.launch { exportFolder(folder, vm, exporting) } },
                        onRename = { renaming = folder },
                        onDelete = { deleting = folder },
                    )
                }
                // Sorting happens per folder, so places never move between folders.
                val list = sorted(inFolder, sort, here)
                // Selecting a place first asks the view model to show it on the map, then reports
                // its id to onSelectPlace.
                val content = PlacemarkItemContent(
                    list, settings, format, here,
                    onSelect = { p -> vm.showOnMap(p); onSelectPlace(p.id) },
                    onOpenDetail = onOpenDetail,
                )
                // Places are emitted by index with keys built from each place's id.
                items(
                    count = list.size,
                    key = ItemKeyFunction({ (it as PlacemarkEntity).id }, list),
                    contentType = ItemContentTypeFunction(NullItemKey, list),
                ) { i -> content(this, i) }
            }
            // The pictures section is added only when there is at least one overlay.
            if (overlays.isNotEmpty()) {
                item(key = "pictures", content = PlacesSheetSingletons.picturesHeaderItem)
                val content = ImageOverlayItemContent(overlays, vm)
                // The "overlay-" prefix keeps overlay keys unique against folder and place keys.
                items(count = overlays.size, key = { "overlay-${overlays[it].id}" }) { i -> content(this, i) }
            }
        }
        // The snackbar host sits in the Box above the list, pinned to the bottom.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The dialogs are composed outside the Box; each one shows only while its state is set.
    if (newFolder) {
        NameDialog("New folder", "", onDismiss = { newFolder = false }, onSave = { name ->
            vm.newFolder(name)
            newFolder = false
        })
    }
    // Renaming starts from the folder's current name and clears renaming on both save and dismiss.
    renaming?.let { f ->
        NameDialog("Rename folder", f.name, onDismiss = { renaming = null }, onSave = { name ->
            vm.renameFolder(f, name)
            renaming = null
        }, confirm = "Rename")
    }
    // Deleting asks for confirmation and clears deleting whichever button is pressed.
    deleting?.let { f ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete “${f.name}”?") },
            text = PlacesSheetSingletons.folderDeleteMessage,
            confirmButton = {
                TextButton(onClick = { vm.deleteFolder(f); deleting = null }, content = PlacesSheetSingletons.folderDeleteButton)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = PlacesSheetSingletons.folderKeepButton) },
        )
    }
    // The export dialog stays up while exporting holds a request and closes when it is set back to
    // null.
    exporting.value?.let { request ->
        ExportDialog(vm, request, onDismiss = { exporting.value = null })
    }
}

/** Folder title with its count, a show/hide toggle for the map and the folder menu. */
@Composable
private fun FolderHeader(
    folder: FolderEntity,
    count: Int,
    onToggle: () -> Unit,
    onExport: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Whether the folder's overflow menu is open; local to each header.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${folder.name} ($count)",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // The icon and its description follow folder.visible, and a tap leaves the change to
        // vm.toggleFolder.
        IconButton(onClick = onToggle) {
            Icon(
                if (folder.visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                contentDescription = "${if (folder.visible) "Hide" else "Show"} ${folder.name}",
            )
        }
        Box {
            IconButton(onClick = { menu = true }, content = PlacesSheetSingletons.folderActionsIcon)
            // Every item closes the menu before calling its handler.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = PlacesSheetSingletons.shareExportMenuItem, onClick = { menu = false; onExport() })
                DropdownMenuItem(text = PlacesSheetSingletons.renameMenuItem, onClick = { menu = false; onRename() })
                DropdownMenuItem(text = PlacesSheetSingletons.deleteMenuItem, onClick = { menu = false; onDelete() })
            }
        }
    }
}

/** The places of one folder in the chosen order; places without points sort last by distance. */
private fun sorted(list: List<PlacemarkEntity>, sort: PlaceSort, here: GeoPoint?): List<PlacemarkEntity> = when (sort) {
    // Lowercasing makes the order case-insensitive, so "alps" and "Alps" sort together.
    PlaceSort.NAME -> list.sortedBy { it.name.lowercase() }
    // Most recently updated first.
    PlaceSort.RECENT -> list.sortedByDescending { it.updatedAt }
    // With no position the folder's order is kept. Otherwise each place ranks by its nearest
    // vertex; one with no points gets Double.MAX_VALUE and lands last. Example: vertices at 800 m
    // and 200 m rank the place as 200 m away.
    PlaceSort.DISTANCE -> if (here == null) list else list.sortedBy { p ->
        p.points.minOfOrNull { GeoMath.distanceM(here, it.geo) } ?: Double.MAX_VALUE
    }
}
