/*
 * Turns the repository's stream of track placemarks into list items, filters and sorts them with
 * the user's TrackFilter, then totals the filtered list into a summary for charts. Data moves from
 * all to listed to summary; each is a StateFlow computed on Dispatchers.Default and kept alive for
 * five seconds after its last subscriber leaves. The last known location, fetched once at
 * construction, feeds only the nearest-first sort. The other methods write through the container's
 * place repository or map bus, route coroutine errors to CrashGuard.handler, and post short
 * user-facing notes to message.
 */
package com.peldafen.sora.ui.tracks

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.calc.GeoMath
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.places.MapFocus
import com.peldafen.sora.core.places.NavTarget
import com.peldafen.sora.core.places.PlaceStatsCalculator
import com.peldafen.sora.core.places.PlaceType
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.places.TrackActivity
import com.peldafen.sora.core.places.points
import com.peldafen.sora.core.places.io.ExportFormat
import com.peldafen.sora.places.TrackRecorderService
import com.peldafen.sora.util.CrashGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Every field and flow below is scoped to this ViewModel, so work launched in viewModelScope is
 * cancelled when the screen's owner clears it.
 */
class TracksViewModel(private val c: AppContainer) : ViewModel() {

    val filter = MutableStateFlow(TrackFilter())
    val metric = MutableStateFlow(TrackMetric.DISTANCE)
    val message = MutableStateFlow<String?>(null)
    /**
     * Stays null until getLastLocation returns a fix; while it is null, the NEAREST sort leaves
     * the filtered order unchanged.
     */
    private val me = MutableStateFlow<GeoPoint?>(null)

    // Cache parsed geometry so updatedAt changes only re-derive stats for
    // edited tracks, not every track on each repository emission.
    private val cache = HashMap<Long, Pair<Long, TrackItem>>()

    /**
     * A cached item is reused only when updatedAt still matches, and p is swapped for the fresh
     * row so fields like name and visibility stay current without recomputing stats or shape.
     */
    val all: StateFlow<List<TrackItem>> = c.places.observeTracks().map { rows ->
        val recordedFolder = runCatching { c.places.folderId("Recorded tracks") }.getOrNull()
        rows.map { row ->
            val hit = cache[row.id]
            if (hit != null && hit.first == row.updatedAt) hit.second.copy(p = row)
            else {
                val pts = row.points
                val stats = PlaceStatsCalculator.compute(PlaceType.TRACK, pts)
                // Falls back to createdAt when the points carry no start time; year and month come
                // from the device's default calendar and time zone.
                val date = stats.startTime ?: row.createdAt
                val cal = java.util.Calendar.getInstance().apply { timeInMillis = date }
                // Thins the outline to roughly 80 points: 1000 points give step 12, keeping
                // indices 0, 12, …, 996 plus 999, 85 in all. The floor of 1 keeps the modulo below
                // from dividing by zero when there are fewer than 80 points.
                val step = maxOf(1, pts.size / 80)
                val shape = pts.filterIndexed { i, _ -> i % step == 0 || i == pts.lastIndex }.map { it.geo }
                TrackItem(
                    p = row,
                    stats = stats,
                    // Falls back to the dominant activity from the extra stats.
                    activity = row.trackActivity ?: row.extraStats?.dominant(),
                    recorded = recordedFolder != null && row.folderId == recordedFolder,
                    shape = shape,
                    start = date,
                    year = cal.get(java.util.Calendar.YEAR),
                    month = cal.get(java.util.Calendar.MONTH) + 1,
                ).also { cache[row.id] = row.updatedAt to it }
            }
        }
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * An empty query, year set or activity set means no restriction on that field.
     */
    val listed: StateFlow<List<TrackItem>> = combine(all, filter, me) { items, f, here ->
        val query = f.query.trim().lowercase(Locale.ROOT)
        items.asSequence()
            .filter { query.isEmpty() || it.p.name.lowercase(Locale.ROOT).contains(query) }
            .filter { f.years.isEmpty() || it.year in f.years }
            .filter { f.activities.isEmpty() || it.activity in f.activities }
            .filter { f.source == TrackSource.ALL || (f.source == TrackSource.RECORDED) == it.recorded }
            .toList()
            .let { list ->
                val sorted = when (f.sort) {
                    TrackSort.DATE -> list.sortedBy { it.start }
                    TrackSort.NAME -> list.sortedBy { it.p.name.lowercase() }
                    TrackSort.DISTANCE -> list.sortedBy { it.stats.lengthM }
                    TrackSort.DURATION -> list.sortedBy { it.durationS }
                    TrackSort.GAIN -> list.sortedBy { it.gainM }
                    // Ranks each track by its closest thinned shape point to the user; a track
                    // with an empty shape ranks last.
                    TrackSort.NEAREST -> here?.let { ref ->
                        list.sortedBy { t -> t.shape.minOfOrNull { GeoMath.distanceM(it, ref) } ?: Double.MAX_VALUE }
                    } ?: list
                }
                // Descending is ignored for NEAREST so the closest track always stays first.
                if (f.descending && f.sort != TrackSort.NEAREST) sorted.reversed() else sorted
            }
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val summary: StateFlow<TrackSummary> = combine(listed, filter, metric) { items, f, m ->
        fun value(t: TrackItem) = when (m) {
            TrackMetric.DISTANCE -> t.stats.lengthM
            TrackMetric.DURATION -> t.durationS.toDouble()
            TrackMetric.GAIN -> t.gainM
            TrackMetric.COUNT -> 1.0
        }
        val months = listOf("J", "F", "M", "A", "M", "J", "J", "A", "S", "O", "N", "D")
        // With exactly one year selected, this builds twelve monthly bars, with zero for empty
        // months; otherwise it builds one bar per year present, in ascending order.
        val byBucket = if (f.years.size == 1) {
            (1..12).map { m2 -> months[m2 - 1] to items.filter { it.month == m2 }.sumOf(::value) }
        } else {
            items.groupBy { it.year }.toSortedMap().map { it.key.toString() to it.value.sumOf(::value) }
        }
        // Always sums distance, whatever metric is chosen, drops tracks that have no activity, and
        // puts the largest total first.
        val byActivity = items.groupBy { it.activity }
            .mapNotNull { (a, grp) -> a?.let { it to grp.sumOf { t -> t.stats.lengthM } } }
            .sortedByDescending { it.second }
        TrackSummary(
            count = items.size,
            lengthM = items.sumOf { it.stats.lengthM },
            durationS = items.sumOf { it.durationS },
            gainM = items.sumOf { it.gainM },
            steps = items.sumOf { it.steps ?: 0 },
            bars = byBucket,
            byActivity = byActivity,
        )
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TrackSummary())

    init {
        viewModelScope.launch(CrashGuard.handler) {
            c.sensors.locationRepository.getLastLocation()?.let { me.value = GeoPoint(it.latitude, it.longitude) }
        }
    }

    /**
     * Writing a new filter makes listed and, through it, summary recompute.
     */
    fun update(transform: (TrackFilter) -> TrackFilter) { filter.value = transform(filter.value) }

    fun setVisible(t: TrackItem, visible: Boolean) =
        viewModelScope.launch(CrashGuard.handler) { c.places.setVisible(t.p.id, visible) }

    fun setAllVisible(items: List<TrackItem>, visible: Boolean) = viewModelScope.launch(CrashGuard.handler) {
        c.places.setVisible(items.map { it.p.id }, visible)
        // The message is posted only after the repository call returns.
        message.value = if (visible) "Showing ${items.size} tracks on the map" else "Tracks hidden from the map"
    }

    fun rename(t: TrackItem, name: String) =
        viewModelScope.launch(CrashGuard.handler) { c.places.rename(t.p.id, name.trim()) }

    fun setActivity(t: TrackItem, a: TrackActivity) =
        viewModelScope.launch(CrashGuard.handler) {
            // The activity is stored by its enum name.
            c.places.update(t.p.copy(activity = a.name))
        }

    /**
     * Holds only the latest deleted placemark, so a second delete replaces it and undo can restore
     * just that one.
     */
    private var deleted: PlacemarkEntity? = null

    fun delete(t: TrackItem) = viewModelScope.launch(CrashGuard.handler) {
        // The track being recorded cannot be deleted.
        if (c.recorder.state.value.placemarkId == t.p.id) {
            message.value = "Stop the recording first"
            return@launch
        }
        deleted = t.p
        c.places.delete(t.p)
        // Clears a navigation target that points at the deleted track.
        if (c.mapBus.target.value?.placemarkId == t.p.id) c.mapBus.target.value = null
    }

    fun undoDelete() = viewModelScope.launch(CrashGuard.handler) {
        // Does nothing if nothing was deleted; after a restore the slot is emptied so the same
        // placemark is not reinserted twice.
        deleted?.let { c.places.reinsert(it) }
        deleted = null
    }

    /** Makes the track visible if it is hidden and focuses the map on it. */
    fun showOnMap(t: TrackItem) {
        viewModelScope.launch(CrashGuard.handler) {
            if (!t.p.visible) c.places.setVisible(t.p.id, true)
        }
        // Focus is set at once, without waiting for the visibility write to finish.
        c.mapBus.focus.value = MapFocus(t.shape, t.p.id)
    }

    fun navigate(t: TrackItem, backtrack: Boolean) {
        // Uses the full point list rather than the thinned shape, so the route keeps every
        // recorded point; with backtrack, the destination becomes the first recorded point.
        val pts = t.p.points.map { it.geo }
        val ordered = if (backtrack) pts.reversed() else pts
        // A track with no points sets no target and starts no guidance.
        if (ordered.isEmpty()) return
        c.mapBus.target.value = NavTarget(
            name = if (backtrack) "Back along ${t.p.name}" else t.p.name,
            point = ordered.last(),
            path = ordered,
            placemarkId = t.p.id,
        )
        // The recorder service raises the arrival and route alerts while a target is set.
        TrackRecorderService.guide(c.appContext)
    }

    fun share(context: Context, name: String, items: List<TrackItem>, format: ExportFormat) {
        viewModelScope.launch(CrashGuard.handler) {
            runCatching {
                val file = c.places.exportToFile(name, items.map { it.p }, format)
                // The file is exposed through a content URI whose authority is the package name
                // plus ".files", and the receiving app is granted read access to it.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                val send = Intent(Intent.ACTION_SEND).setType(format.mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets the chooser start even when the context passed in is not an
                // activity; any failure in export, URI lookup or launch ends up in message.
                context.startActivity(
                    Intent.createChooser(send, "Share $name").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { message.value = "Couldn't export: ${it.message}" }
        }
    }
}
