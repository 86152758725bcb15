/*
 * Builds the home-screen widget for the active drop zone by turning app state into display text
 * and then drawing it. load reads settings, the active drop zone, its cached conditions and gear
 * rule statuses, and formats them into a Snapshot of ready-made strings with placeholder
 * fallbacks. provideGlance runs load once, before provideContent, so Content only lays out that
 * fixed Snapshot. The companion's updateAll redraws the widget only when at least one instance is
 * placed.
 */
package com.peldafen.sora.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.peldafen.sora.MainActivity
import com.peldafen.sora.R
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.core.calc.Units
import com.peldafen.sora.core.weather.ConditionsRepository
import kotlinx.coroutines.flow.first

/**
 * Home-screen widget showing the cached current conditions for the active
 * drop zone. Its "Updated" stamp shows how old the cached data is.
 */
class DzConditionsWidget : GlanceAppWidget() {

    /**
     * Data is read once per provideGlance call, so new conditions appear only after another
     * update, such as the companion's updateAll.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = load(context)
        provideContent { GlanceTheme { Content(data) } }
    }

    private suspend fun load(context: Context): Snapshot? {
        val c = context.appContainer
        val s = c.settings.settings.first()
        // With no active drop zone the whole Snapshot is null, and Content shows the setup prompt
        // instead of the conditions.
        val dz = c.dropZones.active() ?: return null
        val cached = c.conditions.cached(dz.id)
        // cond stays null when nothing is cached for this drop zone, and every Snapshot field
        // below then falls back to a dash, UNKNOWN or an empty string.
        val cond = cached?.let { ConditionsRepository.build(dz, it, s, System.currentTimeMillis()) }
        val u = s.units

        val gear = c.gear.allRuleStatuses()
        // Picks the rule with the smallest remaining value; an empty list gives null and an empty
        // gear line.
        val worst = gear.minByOrNull { it.second.status.remaining }

        // Winds aloft for the current hour index up to the exit altitude; exit is the row nearest
        // that altitude, or null if either step gives nothing.
        val aloft = cond?.windsAloft(cond.currentHourIndex(), s.exitAltitudeFt)
        val exit = aloft?.rowNear(s.exitAltitudeFt)

        // Whole minutes by integer division: 150_000 ms old gives 2, shown as "2m ago"; anything
        // under 60_000 ms gives 0 and shows "now".
        val ageMin = cached?.let { ((System.currentTimeMillis() - it.fetchedAt) / 60_000).toInt() }
        val age = ageMin?.let { if (it < 1) "now" else "${it}m ago" } ?: "no data"

        // A missing wind direction is shown as 0°, and both speeds are converted from knots into
        // the user's chosen units.
        return Snapshot(
            dzName = dz.name,
            status = cond?.goNoGo?.status ?: GoStatus.UNKNOWN,
            wind = cond?.current?.let { "${it.windDirectionDeg ?: 0}° ${Units.speedFromKnots(it.windSpeedKt, u)} G${Units.speedFromKnots(it.windGustKt, u)}" } ?: "—",
            landing = cond?.landing?.let { "Land ${Units.bearing(it.headingDeg.toDouble())}" } ?: "Land —",
            exitWind = exit?.let { "Exit ${it.directionDeg}°/${Units.speedFromKnots(it.speedKt.toDouble(), u)}" } ?: "Exit —",
            gear = worst?.let { "${it.second.rule.label}: ${it.second.status.describe()}" } ?: "",
            age = age,
        )
    }

    @Composable
    private fun Content(data: Snapshot?) {
        // The colors are fixed values and do not come from GlanceTheme.
        val bg = ColorProvider(Color(0xFF071426))
        val white = ColorProvider(Color.White)
        val muted = ColorProvider(Color(0xFFB8C4D0))
        // A tap anywhere on the column opens MainActivity, in both the prompt and the conditions
        // layouts.
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(bg)
                .cornerRadius(16.dp)
                .padding(12.dp)
                .clickable(actionStartActivity<MainActivity>()),
            verticalAlignment = Alignment.Top,
        ) {
            // Without a Snapshot only the header row and the prompt are drawn, and return@Column
            // ends the column's content early.
            if (data == null) {
                Row(verticalAlignment = Alignment.CenterVertically, content = ComposableSingletonsDzConditionsWidget.soraHeaderRow)
                Text("Open the app to set your drop zone", style = TextStyle(color = muted, fontSize = 12.sp))
                return@Column
            }
            // Each status maps to a symbol, a label and a color; UNKNOWN uses the same gray as the
            // muted text.
            val (label, labelColor) = when (data.status) {
                GoStatus.GO -> "✓ GO" to Color(0xFF5BD47E)
                GoStatus.CAUTION -> "! CAUTION" to Color(0xFFFFC04D)
                GoStatus.NO_GO -> "✕ NO-GO" to Color(0xFFFF6B6B)
                GoStatus.UNKNOWN -> "· NO DATA" to Color(0xFFB8C4D0)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    provider = ImageProvider(R.drawable.sora_logo),
                    contentDescription = "Sora",
                    modifier = GlanceModifier.size(22.dp),
                )
                Spacer(GlanceModifier.width(6.dp))
                Text(label, style = TextStyle(color = ColorProvider(labelColor), fontSize = 18.sp, fontWeight = FontWeight.Bold))
                Spacer(GlanceModifier.width(8.dp))
                // maxLines = 1 keeps a long drop zone name from wrapping the header row.
                Text(data.dzName, style = TextStyle(color = white, fontSize = 13.sp), maxLines = 1)
            }
            Spacer(GlanceModifier.height(4.dp))
            Text("Wind ${data.wind}", style = TextStyle(color = white, fontSize = 14.sp))
            Text("${data.landing} · ${data.exitWind}", style = TextStyle(color = white, fontSize = 13.sp))
            // The gear line is left out when load found no rule statuses.
            if (data.gear.isNotEmpty()) {
                Text(data.gear, style = TextStyle(color = muted, fontSize = 12.sp), maxLines = 1)
            }
            Text("Updated ${data.age}", style = TextStyle(color = muted, fontSize = 11.sp))
        }
    }

    /**
     * Holds only preformatted text plus the status, so Content needs no units, settings or
     * repository access.
     */
    data class Snapshot(
        val dzName: String,
        val status: GoStatus,
        val wind: String,
        val landing: String,
        val exitWind: String,
        val gear: String,
        val age: String,
    )

    companion object {
        /** Redraws every placed widget; does nothing when none is placed and ignores failures. */
        suspend fun updateAll(context: Context) {
            runCatching {
                val manager = GlanceAppWidgetManager(context)
                // This return sits inside the inline runCatching block, so it leaves updateAll at
                // once when no widget is placed, without calling updateAll on a new instance.
                if (manager.getGlanceIds(DzConditionsWidget::class.java).isEmpty()) return
                DzConditionsWidget().updateAll(context)
            }
        }
    }
}
