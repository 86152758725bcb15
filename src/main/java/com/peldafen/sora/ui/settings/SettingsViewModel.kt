/*
 * Holds the settings screen state: it exposes the drop zone list as a StateFlow and passes edits
 * to the repositories in the AppContainer. Settings and drop zone edits run in viewModelScope
 * under CrashGuard.handler, so callers don't wait for them. CSV export, CSV import and full
 * deletion are suspend functions that callers await. Saving a drop zone or changing the active one
 * also calls WorkScheduler.refreshNow, but deleting one does not.
 */
package com.peldafen.sora.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.io.BackupManager
import com.peldafen.sora.core.io.JumpCsv
import com.peldafen.sora.util.CrashGuard
import com.peldafen.sora.work.WorkScheduler
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream collected for five seconds after the last
     * subscriber leaves, and the list starts out empty.
     */
    val dropZones: StateFlow<List<DropZoneEntity>> = c.dropZones.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun update(transform: (com.peldafen.sora.core.data.Settings) ->
        com.peldafen.sora.core.data.Settings) = viewModelScope.launch(CrashGuard.handler) {
        c.settings.update(transform)
    }

    suspend fun exportCsv(): String {
        val logged = c.jumps.allLogged()
        // Exported rows name each rig instead of giving its id; if two rigs share an id, associate
        // keeps the last one.
        val rigNames = c.gear.allRigs().associate { it.id to it.name }
        return JumpCsv.export(logged, rigNames)
    }

    suspend fun importCsv(text: String): String {
        // Imported jumps are numbered from the next free jump number, and rig names are mapped
        // back to ids; if two rigs share a name, the last one wins.
        val result = JumpCsv.import(text, firstJumpNumber = c.jumps.nextJumpNumber(),
            rigIds = c.gear.allRigs().associate { it.name to it.id })
        if (result.jumps.isEmpty()) {
            // With no recognised columns, the joined text is blank, so the message ends in "none".
            return "No jumps found. Columns recognised: ${result.mappedColumns.joinToString()
                .ifBlank { "none" }}"
        }
        c.jumps.insertAll(result.jumps)
        // For example, 12 jumps with 3 skipped rows gives "Imported 12 jumps (3 rows skipped)".
        return "Imported ${result.jumps.size} jumps" +
            if (result.skipped > 0) " (${result.skipped} rows skipped)" else ""
    }

    // Resets the planner draft, wipes stored data, then clears preferences and the account.
    suspend fun deleteEverything() {
        c.planner.reset()
        BackupManager.deleteEverything(c.appContext)
        c.settings.clear()
        c.account.clear()
    }

    private val appContext: Context
        get() = c.appContext

    fun saveDz(dz: DropZoneEntity) = viewModelScope.launch(CrashGuard.handler) {
        c.dropZones.update(dz)
        WorkScheduler.refreshNow(appContext)
    }

    fun deleteDz(dz: DropZoneEntity) = viewModelScope.launch(CrashGuard.handler) {
        c.dropZones.delete(dz)
    }

    fun setActiveDz(id: Long) = viewModelScope.launch(CrashGuard.handler) {
        c.dropZones.setActive(id)
        WorkScheduler.refreshNow(appContext)
    }
}
