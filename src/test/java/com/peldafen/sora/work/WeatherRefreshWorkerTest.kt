/*
 * Runs the weather refresh worker against an Open-Meteo stub served by a stub server, and checks
 * its result, the notifications it posts and a placed widget it redraws. Each drop zone is put on
 * the equator at a longitude where the local time is a chosen hour now, so midday or evening
 * behaviour can be reached whatever the clock says. Forecasts are loaded into the stub before the
 * worker runs and can be replaced between runs. The server is closed after each test.
 */
package com.peldafen.sora.work

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.SoraApplication
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GeoPoint
import com.peldafen.sora.core.weather.forecastPoint
import com.peldafen.sora.core.weather.goOffline
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.widget.DzConditionsWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class WeatherRefreshWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<SoraApplication>()
    private val c = app.appContainer
    private val openMeteo = OpenMeteoStub()
    /**
     * Started when the test instance is built, so each test has its own running server, which
     * tearDown closes.
     */
    private val server = StubServer().route(OpenMeteoStub.HOST, openMeteo).start()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun tearDown() = server.close()

    /** Whole hours east of UTC (−11..12) where the local time is [localHour] now. */
    private fun offsetHoursFor(localHour: Int): Int {
        // The current UTC hour: epoch milliseconds divided by 3,600,000 per hour, modulo 24.
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // floorMod keeps the difference in 0..23 even when localHour is below utcHour; for
        // example, local 12 with UTC 20 gives 16.
        val d = Math.floorMod(localHour - utcHour, 24)
        // Differences above 12 are taken westward, so 16 becomes −8 and the result lies in
        // −11..12.
        return if (d > 12) d - 24 else d
    }

    /** A drop zone on the equator where the local time is [localHour], made active. */
    private fun dzAt(localHour: Int, windKt: Double): Pair<GeoPoint, Int> = runBlocking {
        val offset = offsetHoursFor(localHour)
        // Fifteen degrees of longitude per hour of offset, so an offset of −8 gives lon −120.
        val point = GeoPoint(0.5, offset * 15.0)
        // The forecast carries the same offset in seconds, with gusts 2 kt above the wind.
        openMeteo.put(forecastPoint(point.lat, point.lon, utcOffsetSeconds = offset * 3600, windKt = windKt, gustKt = windKt + 2))
        c.dropZones.create("Equator DZ", point)
        point to offset
    }

    /**
     * Builds a new worker on each call and runs doWork directly, outside WorkManager's scheduling.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<WeatherRefreshWorker>(app).build().doWork()
    }

    /** Waits in real time, running the main looper, where Glance composes the widget. */
    private fun eventually(condition: () -> Boolean) {
        // Up to 200 rounds of 50 ms looper idling plus a 50 ms sleep, about 10 s in all.
        repeat(200) {
            // Idling the main looper lets the Glance work posted there run; the sleep then gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("not within 10 s")
    }

    /**
     * A null view gives an empty list, the same as a view with no text.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The title of the notification posted under id, or null when there is none.
     */
    private fun title(id: Int): String? =
        notifications.getNotification(id)?.extras?.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString()

    @Test
    fun refreshPostsNowGoWhenTheVerdictChanges() {
        // At 30 kt and local noon, the first run succeeds and caches conditions for the active
        // zone but posts nothing under id 2011.
        val (point, offset) = dzAt(localHour = 12, windKt = 30.0)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertNotNull(runBlocking { c.conditions.cached(c.dropZones.active()!!.id) })
        assertNull(notifications.getNotification(2011))

        // Lowering the wind to 6 kt changes the verdict, so the second run posts "now GO" under id
        // 2011.
        openMeteo.put(forecastPoint(point.lat, point.lon, utcOffsetSeconds = offset * 3600, windKt = 6.0))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Equator DZ: now GO", title(2011))
    }

    @Test
    fun eveningRunPostsJumpableTomorrow() {
        // At 19:00 local with 6 kt of wind, the run posts the tomorrow notice under id 2010.
        dzAt(localHour = 19, windKt = 6.0)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Jumpable tomorrow at Equator DZ", title(2010))
    }

    @Test
    fun failedRefreshAsksForRetry() {
        dzAt(localHour = 12, windKt = 6.0)
        // With the server offline the refresh fails, and the worker returns retry rather than
        // failure.
        server.goOffline()
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }

    /** The hourly request the app enqueued at its start, run as WorkManager would, redraws a placed widget. */
    @Test
    fun scheduledRefreshRedrawsThePlacedWidget() {
        dzAt(localHour = 12, windKt = 6.0)
        // The launcher binds the widget and sends its receiver the first update.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Registers widget id 7 as bound to the conditions widget's receiver, with a minimum size
        // of 180×110.
        widgets.addBoundWidget(
            7,
            AppWidgetProviderInfo().apply {
                provider = ComponentName(app, DzConditionsWidgetReceiver::class.java)
                minWidth = 180
                minHeight = 110
            },
        )
        // The broadcast names the receiver class outright and lists widget 7 as the one to update.
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, DzConditionsWidgetReceiver::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)),
        )
        // The first drawing, made before any refresh has run, shows NO DATA.
        eventually { "· NO DATA" in texts(widgets.getViewFor(7)) }
        // Glance ends that drawing session 45 s on (real time), after which an update loads afresh.
        WorkManager.getInstance(app).cancelAllWorkByTag("androidx.glance.session.SessionWorker").result.get()

        // The periodic refresh is found by its tag, the worker's class name; single fails unless
        // exactly one such request is enqueued.
        val hourly = WorkManager.getInstance(app).getWorkInfosByTag(WeatherRefreshWorker::class.java.name).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            // Both the constraints and the period delay must be marked met before the test driver
            // runs the periodic work.
            setAllConstraintsMet(hourly.id)
            setPeriodDelayMet(hourly.id)
        }
        // Waits for the redraw to show the GO verdict from the 6 kt forecast.
        eventually { "✓ GO" in texts(widgets.getViewFor(7)) }
        assertTrue(texts(widgets.getViewFor(7)).toString(), "Equator DZ" in texts(widgets.getViewFor(7)))
    }
}
