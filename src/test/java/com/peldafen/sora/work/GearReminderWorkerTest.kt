/*
 * Drives the gear reminder worker against the app's own container and database, and reads what it
 * posts through Robolectric's notification manager shadow. The first test fires the daily periodic
 * work the app scheduled at its start; the second builds the worker directly and calls doWork
 * twice. Before each test it waits for the startup run to leave RUNNING, and after each test the
 * database is closed and reset.
 */
package com.peldafen.sora.work

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.AppDatabase
import com.peldafen.sora.core.data.JumpEntity
import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.ServiceRuleEntity
import com.peldafen.sora.ui.account.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The daily reminder worker, run through work-testing in the app's own application. */
@RunWith(AndroidJUnit4::class)
class GearReminderWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val c = app.appContainer
    /**
     * One day in milliseconds, used to backdate service dates and jump times.
     */
    private val day = TimeUnit.DAYS.toMillis(1)

    @After fun close() = AppDatabase.closeAndReset()

    /** The daily check the app scheduled at its start. */
    private fun daily() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gear_reminder_daily").get().single()

    /** The app's start ran the daily check once on an empty logbook; it finishes before the tests seed theirs. */
    @Before fun startupCheckDone() {
        // The block yields null while the daily work is still RUNNING and yields its info once it
        // has left that state.
        waitFor { daily().takeIf { it.state != WorkInfo.State.RUNNING } }
    }

    /**
     * Maps each posted notification's title to its text. Two notifications with the same title
     * keep only the later one, and a notification with no title fails the !!.
     */
    private fun posted(): Map<String, String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.associate {
            it.extras.getString(NotificationCompat.EXTRA_TITLE)!! to it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
        }

    @Test
    fun postsGearAndCurrencyReminders() = runBlocking {
        val now = System.currentTimeMillis()
        c.settings.update { it.copy(gearReminders = true, currencyDays = 30) }
        val rig = c.gear.insertRig(RigEntity(name = "Vector"))
        // Last serviced 190 days ago on a 180-day interval, so it is 10 days overdue, the figure
        // in the expected text.
        c.gear.addRule(ServiceRuleEntity(rigId = rig, label = "Reserve repack", interval = 180, lastServiceDate = now - 190 * day))
        // Serviced today, so it must not appear in the list.
        c.gear.addRule(ServiceRuleEntity(rigId = rig, label = "AAD service", interval = 365, lastServiceDate = now))
        // The only jump started 30 days and one hour ago, just past the 30-day threshold, which
        // gives the "30 days since your last jump" title.
        c.jumps.insert(JumpEntity(jumpNumber = 1, startedAt = now - 30 * day - 3_600_000, rigId = rig))

        // The daily check, its period now over.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(daily().id)
        // Waits until both notifications are posted before comparing them.
        waitFor { posted().takeIf { it.size == 2 } }
        assertEquals(
            mapOf(
                // Only the rule that needs attention is listed.
                "Gear needs attention" to "Vector: Reserve repack — Overdue by 10 days",
                "30 days since your last jump" to "Consider a currency jump or a refresher before jumping again.",
            ),
            posted(),
        )
    }

    @Test
    fun currencyReminderRepeatsWeeklyAndGearReminderCanBeOff() = runBlocking {
        val now = System.currentTimeMillis()
        // Gear reminders are off, so the overdue repack rule below must post nothing.
        c.settings.update { it.copy(gearReminders = false, currencyDays = 30) }
        val rig = c.gear.insertRig(RigEntity(name = "Vector"))
        c.gear.addRule(ServiceRuleEntity(rigId = rig, label = "Reserve repack", interval = 180, lastServiceDate = now - 190 * day))
        val jump = c.jumps.insert(JumpEntity(jumpNumber = 1, startedAt = now - 33 * day, rigId = rig))

        // Day 33 is between the weekly reminders (30, 37, …): nothing.
        TestListenableWorkerBuilder<GearReminderWorker>(app).build().doWork()
        assertEquals(emptyMap<String, String>(), posted())

        // Moving the jump back to 37 days reaches the next weekly step after 30, so only the
        // currency reminder appears, titled with the 37 days.
        c.jumps.update(c.jumps.get(jump)!!.copy(startedAt = now - 37 * day))
        TestListenableWorkerBuilder<GearReminderWorker>(app).build().doWork()
        assertEquals(setOf("37 days since your last jump"), posted().keys)
    }
}
