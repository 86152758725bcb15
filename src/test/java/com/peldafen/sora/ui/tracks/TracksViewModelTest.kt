/*
 * Checks TracksViewModel's summary without any UI, built on the application's container with
 * tracks written straight into the places store. The view model's coroutines run on the main
 * looper, which Robolectric only advances when it is idled, so settle idles it and polls until a
 * condition holds or 5 s pass. The test reads totals and yearly bars for all tracks, then limits
 * the filter to one year to get monthly bars, and finally switches the metric to count. The
 * database is reset after each test.
 */
package com.peldafen.sora.ui.tracks

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.SoraApplication
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.places.PlacePoint
import com.peldafen.sora.core.places.PlaceType
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The track library's totals and chart through [TracksViewModel]; the screen is in [TracksScreenTest]. */
@RunWith(AndroidJUnit4::class)
class TracksViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<SoraApplication>()
    private val c get() = app.container

    // Each test starts from an empty database.
    @After fun reset() = AppDatabase.closeAndReset()

    /**
     * It returns the last value even when the check never passed, so the assertion that follows
     * reports the actual value instead of a timeout.
     */
    private fun <T> settle(get: () -> T, check: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = get()
            if (check(v) || System.currentTimeMillis() > end) return v
            Thread.sleep(20)
        }
    }

    /** A track heading north from 46°N: [km] long, climbing [climb] m, starting at [date]. */
    private fun track(name: String, date: String, km: Int, climb: Double) = runBlocking {
        val t0 = Instant.parse(date).toEpochMilli()
        // 0.0009° of latitude is about 100 m, so km*10 steps make km kilometres, and the height
        // climbs linearly to 500 + climb.
        val pts = (0..km * 10).map { i ->
            PlacePoint(46.0 + i * 0.0009, 7.0, 500.0 + climb * i / (km * 10), t0 + i * 60_000L)
        }
        c.places.add(PlaceType.TRACK, name, pts)
    }

    /** Totals add up the listed tracks; one chosen year is charted by month, else by year. */
    @Test
    fun totalsAndBarsFollowTheFilter() {
        track("Lake run", "2023-05-02T07:00:00Z", 5, 20.0)
        track("Lake hike", "2024-08-10T07:00:00Z", 12, 600.0)
        track("Lake walk", "2024-09-01T07:00:00Z", 3, 10.0)
        val vm = TracksViewModel(c)
        // The empty collector keeps summary subscribed, so its value goes on updating while the
        // test reads it.
        vm.viewModelScope.launch { vm.summary.collect {} }

        val totals = settle({ vm.summary.value }) { it.count == 3 }
        // 5 + 12 + 3 km = 20,000 m, and 20 + 600 + 10 m = 630 m of gain.
        assertEquals(20_000.0, totals.lengthM, 100.0)
        assertEquals(630.0, totals.gainM, 15.0)
        // With no year chosen, the bars are grouped by year; 2023 holds only Lake run, 5 km.
        assertEquals(listOf("2023", "2024"), totals.bars.map { it.first })
        assertEquals(5_000.0, totals.bars[0].second, 50.0)

        vm.update { it.copy(years = setOf(2024)) }
        // Choosing the single year 2024 switches the bars to 12 months; index 7 is August (Lake
        // hike) and index 8 is September (Lake walk).
        val months = settle({ vm.summary.value.bars }) { it.size == 12 }
        assertEquals(12_000.0, months[7].second, 50.0)
        assertEquals(3_000.0, months[8].second, 50.0)
        // With the count metric, the 2024 bars add up to the two tracks of that year.
        vm.metric.value = TrackMetric.COUNT
        assertEquals(2.0, settle({ vm.summary.value.bars.sumOf { it.second } }) { it == 2.0 }, 0.0)
    }
}
