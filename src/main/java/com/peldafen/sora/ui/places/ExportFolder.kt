/*
 * Builds an export request from a folder's name and the places the view model returns for its id,
 * then publishes it through shared state.
 */
package com.peldafen.sora.ui.places

import androidx.compose.runtime.MutableState

import com.peldafen.sora.core.places.FolderEntity

internal suspend fun exportFolder(
    folder: FolderEntity,
    vm: PlacesViewModel,
    exporting: MutableState<ExportRequest?>,
) {
    val name = folder.name
    val places = vm.inFolder(folder.id)
    exporting.value = ExportRequest(name, places)
}
