package com.peldafen.sora.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.util.Notifications
import java.util.concurrent.TimeUnit

/**
 * Background job: nudges about gear that needs attention and, once currency has lapsed,
 * every 7 days about the gap since the last logged jump.
 */
class GearReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = applicationContext.appContainer
        val settings = container.settings.current()

        if (settings.gearReminders) {
            val attention =
                container.gear.allRuleStatuses().filter { it.second.status.level != GoStatus.GO }
            if (attention.isNotEmpty()) {
                // One line per rig and rule pair, all in a single notification.
                val body = attention.joinToString("\n") { (rig, rules) ->
                    "${rig.name}: ${rules.rule.label} — ${rules.status.describe()}"
                }
                Notifications.showGear(applicationContext, body)
            }
        }

        // Currency: days since the last logged jump, every 7 days once past the window.
        val lastJump = container.jumps.allLogged().maxOfOrNull { it.startedAt }
        // A currencyDays of zero or less turns the reminder off.
        if (lastJump != null && settings.currencyDays > 0) {
            // Whole days, truncated: 13.9 days counts as 13.
            val days = ((System.currentTimeMillis() - lastJump) /
                TimeUnit.DAYS.toMillis(1)).toInt()
            // With currencyDays 30 this fires on days 30, 37, 44…; a run on any other day sends
            // nothing.
            if (days >= settings.currencyDays && (days - settings.currencyDays) % 7 == 0) {
                Notifications.showCurrency(applicationContext, days)
            }
        }
        // Always succeeds, so a run with nothing to send is never retried.
        return Result.success()
    }
}
