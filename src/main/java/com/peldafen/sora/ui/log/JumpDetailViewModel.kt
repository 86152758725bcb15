package com.peldafen.sora.ui.log

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.CanopyLearning
import com.peldafen.sora.core.calc.WindFields
import com.peldafen.sora.core.calc.WindLevelSample
import com.peldafen.sora.core.calc.WindVector
import com.peldafen.sora.core.calc.WindsAloftProfile
import com.peldafen.sora.core.data.DropZoneEntity
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.core.io.TrackExport
import com.peldafen.sora.core.net.ApiJson
import com.peldafen.sora.core.share.ShareOptions
import com.peldafen.sora.core.share.ShareResult
import com.peldafen.sora.util.CrashGuard
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class JumpDetailViewModel(
    private val c: AppContainer,
    private val jumpId: Long,
) : ViewModel() {

    val jump: StateFlow<JumpEntity?> =
        c.jumps.observe(jumpId).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The jump's recorded track points. */
    val track: StateFlow<List<TrackPointEntity>> =
        c.jumps.observeTrack(jumpId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val rigs: StateFlow<List<RigEntity>> =
        c.gear.observeRigs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val dropZones: StateFlow<List<DropZoneEntity>> =
        c.dropZones.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Parses the stored winds-aloft JSON into a profile (null if absent or invalid). */
    fun winds(json: String?): WindsAloftProfile? {
        if (json == null) return null
        // Any decode failure yields null instead of throwing, so a bad stored string only disables
        // wind-based features.
        return runCatching { ApiJson.instance.decodeFromString(WindsAloftProfile.serializer(), json) }.getOrNull()
    }

    fun save(updated: JumpEntity, onDone: () -> Unit) {
        viewModelScope.launch(CrashGuard.handler) {
            // Saving a draft promotes it into a real jump.
            val promote = updated.copy(isDraft = false)
            // Learn the canopy's airspeed and descent rate from a draft being saved
            // (one with winds aloft on file and no airspeed recorded yet).
            val freshDraft = c.jumps.get(jumpId)?.isDraft == true
            val winds = winds(promote.windsAloftJson)
            // A stored airspeed also blocks learning, so a value the user typed is never
            // overwritten by a measurement.
            val measured = if (freshDraft && winds != null && promote.canopyAirspeedMps == null) {
                CanopyLearning.measure(track.value, windFieldOf(winds))
            } else {
                null
            }
            val withCanopy = if (measured != null) {
                promote.copy(
                    canopyAirspeedMps = measured.airspeedMps,
                    canopyDescentMps = measured.descentMps,
                )
            } else {
                promote
            }
            if (measured != null) {
                // Folds this jump's measurement into the running learned averages and sample count
                // kept in settings.
                c.settings.update { s ->
                    val (meanSpeed, meanDescent, count) = CanopyLearning.blend(
                        s.learnedAirspeedMps, s.learnedDescentMps, s.learnedSamples, measured,
                    )
                    s.copy(
                        learnedAirspeedMps = meanSpeed,
                        learnedDescentMps = meanDescent,
                        learnedSamples = count,
                    )
                }
            }
            // Keep any live share state (sync bookkeeping + the link) intact.
            val current = c.jumps.get(jumpId)
            // Decided from the stored row, not the form, because the share link can be created
            // while the form is open.
            val wasShared = current?.shareId != null
            var toSave = withShareState(withCanopy)
            // Mark the change for the next background sync — only when the jump
            // is actually shared, so private edits stay purely local.
            if (wasShared) toSave = toSave.copy(shareSyncedAt = null)
            c.jumps.update(toSave)
            // Enqueued only after update() so the sync reads the saved edit.
            if (wasShared) c.share.enqueue(jumpId)
            onDone()
        }
    }

    /**
     * Persist a drawn signature [bitmap] as a PNG in app storage and save it —
     * with the typed name + licence — onto the jump's logbook entry. The PNG
     * write happens off the main thread.
     */
    fun saveSignature(
        bitmap: Bitmap,
        name: String,
        licence: String,
        current: JumpEntity,
        onSaved: (JumpEntity) -> Unit,
    ) {
        viewModelScope.launch(CrashGuard.handler) {
            val path = withContext(Dispatchers.IO) {
                val dir = File(c.appContext.filesDir, "signatures").apply { mkdirs() }
                // One file per jump id, so signing again overwrites the earlier PNG.
                val file = File(dir, "jump_${current.id}.png")
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                file.absolutePath
            }
            // Keep any live share link intact, then persist the jumper's sign-off.
            val signed = withShareState(
                current.copy(signatureName = name, signatureLicence = licence, signaturePath = path),
            )
            c.jumps.update(signed)
            onSaved(signed)
        }
    }

    /**
     * The share link and its bookkeeping change outside this form, so an edit
     * must carry the latest stored values — a stale form snapshot would
     * otherwise clobber a freshly-minted link.
     */
    private suspend fun withShareState(edited: JumpEntity): JumpEntity {
        // If the row is gone, the edit is returned unchanged with the form's own share fields.
        val live = c.jumps.get(jumpId) ?: return edited
        return edited.copy(
            shareId = live.shareId,
            shareVisibility = live.shareVisibility,
            shareUrl = live.shareUrl,
            sharedAt = live.sharedAt,
            shareSyncedAt = live.shareSyncedAt,
        )
    }

    /** Delete this jump's public link from the server. */
    fun deleteOnline(onDone: (message: String) -> Unit) {
        viewModelScope.launch(CrashGuard.handler) {
            // If the jump no longer exists, onDone is never called.
            val j = c.jumps.get(jumpId) ?: return@launch
            runCatching { c.share.deleteOnline(j) }
                .onSuccess { onDone("Online copy deleted — the link no longer works") }
                .onFailure { onDone("Couldn't delete: ${it.message}") }
        }
    }

    /**
     * Uploads the shared jump again now, with the options it was shared with (else its stored
     * visibility), as the background upload does.
     */
    suspend fun syncNow(): Result<ShareResult> = runCatching {
        val j = c.jumps.get(jumpId) ?: error("Jump not found")
        val options = j.shareId?.let { c.share.options(it) } ?: ShareOptions(j.shareVisibility ?: "unlisted")
        c.share.upload(jumpId, options)
    }

    /** Save the jump's recorded track to places. */
    suspend fun saveTrackToPlaces(jump: JumpEntity): Long {
        val anchorM = jump.dzId?.let { c.dropZones.get(it)?.elevationM }
        // trim() drops the trailing space when dzName is empty.
        return c.places.saveTrack("Jump #${jump.jumpNumber} ${jump.dzName}".trim(), track.value, anchorM)
    }

    /** Build GPX/KML text for the preview. */
    suspend fun exportText(kml: Boolean, jump: JumpEntity): String {
        val anchorM = jump.dzId?.let { c.dropZones.get(it)?.elevationM }
        return if (kml) TrackExport.kml(jump, track.value, anchorM)
        else TrackExport.gpx(jump, track.value, anchorM)
    }

    fun delete(onDone: () -> Unit) {
        viewModelScope.launch(CrashGuard.handler) {
            // onDone runs even when there was nothing to delete.
            c.jumps.get(jumpId)?.let { c.jumps.delete(it) }
            onDone()
        }
    }

    /**
     * Suspends until the row has loaded; jump starts as null and is collected eagerly.
     */
    suspend fun current(): JumpEntity? = jump.first { it != null }

    companion object {
        /** WindVector field for the canopy-learning backfit, from a logbook jump's
         *  stored winds-aloft table. Pure given the profile. */
        fun windFieldOf(profile: WindsAloftProfile): (Double) -> WindVector {
            // Rows are sorted by altitude before building the field, whatever order the stored
            // table uses.
            val samples = profile.rows.sortedBy { it.altitudeFtAgl }.map { row ->
                val agl = if (row.altitudeFtAgl == 0) 10.0 else row.altitudeFtAgl / 3.28084
                WindLevelSample(agl, profile.dzElevationM + agl, WindVector.fromSpeedDirection(row.speedKt.toDouble(), row.directionDeg.toDouble()), row.temperatureC, "saved")
            }
            return WindFields.fromSamples(samples)
        }
    }
}
