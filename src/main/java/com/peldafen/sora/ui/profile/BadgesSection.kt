/*
 * Renders the profile's badge section and a celebration dialog for newly earned badges.
 * BadgesSection keeps two pieces of state: the chosen group filter and the tapped badge. It
 * filters and sorts the list, lays it out as rows of BadgeTile, and opens an AlertDialog with
 * details for whichever tile was clicked. BadgeCelebration lists the new badges in a Dialog. A
 * Canvas over it draws confetti, and every particle is positioned from one shared 0-to-1 animation
 * value.
 */
package com.peldafen.sora.ui.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.peldafen.sora.core.calc.BadgeGroup
import com.peldafen.sora.core.calc.BadgeState
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.SectionCard
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shows an overall earned/total progress bar, group filter chips, a three-column grid of tiles
 * and, when signed in, a public-visibility switch. Tapping a tile opens a detail dialog.
 */
@Composable
fun BadgesSection(
    badges: List<BadgeState>,
    signedIn: Boolean,
    showPublic: Boolean,
    onShowPublic: (Boolean) -> Unit,
    onOpenJump: (Long) -> Unit,
) {
    // Holds the group's enum name, and null means "All". It is kept with rememberSaveable, but
    // selectedBadge below uses plain remember, so an open detail dialog is not restored after the
    // activity is recreated.
    var selectedGroup by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedBadge by remember { mutableStateOf<BadgeState?>(null) }
    val earnedCount = badges.count { it.earned }

    SectionCard("Badges · $earnedCount of ${badges.size}") {
        // An empty list would give 0/0 (NaN), so it maps to 0. For example, 3 earned of 12 gives
        // 0.25.
        LinearProgressIndicator(
            progress = { if (badges.isEmpty()) 0f else earnedCount.toFloat() / badges.size },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = selectedGroup == null, onClick = { selectedGroup = null }, label = { Text("All") })
            // Only groups that contain at least one badge get a chip, in enum declaration order.
            // Tapping the chip that is already selected returns to All.
            BadgeGroup.entries.filter { g -> badges.any { it.badge.group == g } }.forEach { g ->
                FilterChip(
                    selected = selectedGroup == g.name,
                    onClick = { selectedGroup = if (selectedGroup == g.name) null else g.name },
                    label = { Text(g.label) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Earned badges sort first, then higher progress, then larger earnedAt. compareValues
        // ranks null below any value, so in descending order badges with a null earnedAt come
        // after dated ones.
        val shown = badges
            .filter { selectedGroup == null || it.badge.group.name == selectedGroup }
            .sortedWith(
                compareByDescending<BadgeState> { it.earned }
                    .thenByDescending { it.progress }
                    .thenByDescending { it.earnedAt },
            )
        // Splits the list into rows of three. Seven badges give rows of 3, 3 and 1.
        shown.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { s ->
                    BadgeTile(s, Modifier.weight(1f)) { selectedBadge = s }
                }
                // Pads a short last row with weighted spacers so each tile keeps one third of the
                // width instead of stretching. A single tile gets two spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The switch holds no state of its own. It shows showPublic and only reports changes, so
        // the caller must update that value for the toggle to move.
        if (signedIn) {
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Show my badges on my web profile",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Switch(checked = showPublic, onCheckedChange = onShowPublic)
            }
        }
    }

    // The dialog shows the BadgeState object captured when the tile was clicked. If the badges
    // list later changes, the dialog keeps that object until it is closed.
    selectedBadge?.let { s ->
        AlertDialog(
            onDismissRequest = { selectedBadge = null },
            confirmButton = {
                val jumpId = s.earnedJumpId
                if (s.earned && jumpId != null) {
                    // Clears the selection before calling onOpenJump, so the dialog closes as the
                    // jump opens.
                    TextButton(onClick = {
                        selectedBadge = null
                        onOpenJump(jumpId)
                    }) { Text("View jump") }
                } else {
                    TextButton(onClick = { selectedBadge = null }) { Text("OK") }
                }
            },
            dismissButton = if (s.earned && s.earnedJumpId != null) ({
                TextButton(onClick = { selectedBadge = null }) { Text("OK") }
            }) else null,
            icon = {
                Text(
                    s.badge.emoji,
                    fontSize = 44.sp,
                    modifier = Modifier.alpha(if (s.earned) 1f else 0.4f),
                )
            },
            title = {
                Text(
                    s.badge.title,
                    textAlign = TextAlign.Center,
                )
            },
            text = {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        s.badge.description,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    // An earned badge must have a non-null earnedAt, because the !! below throws
                    // on null.
                    if (s.earned) {
                        Text(
                            "Earned ${Formats.date(s.earnedAt!!)}",
                            fontWeight = FontWeight.SemiBold,
                        )
                    } else {
                        // Unearned badges show their progress fraction as a bar, with progressText
                        // underneath.
                        LinearProgressIndicator(
                            progress = { s.progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            s.progressText,
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Draws one grid cell: an emoji in a circle with a gold ring and tint when earned, dimmed when
 * not, then the title clipped to two lines and, for unearned badges, a progress bar.
 */
@Composable
private fun BadgeTile(s: BadgeState, modifier: Modifier, onClick: () -> Unit) {
    val gold = Color(0xFFFFC94D)
    // Clip comes before background and clickable, so both the fill and the click ripple follow the
    // rounded corners. Padding comes after clickable, so the whole tile, padding included,
    // responds to taps.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (s.earned) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceContainerHigh,
            )
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(if (s.earned) gold.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surfaceVariant)
                .border(
                    2.dp,
                    if (s.earned) gold else Color.Transparent,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                s.badge.emoji,
                fontSize = 26.sp,
                modifier = Modifier.alpha(if (s.earned) 1f else 0.35f),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            s.badge.title,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (!s.earned) {
            LinearProgressIndicator(
                progress = { s.progress },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }
}

/**
 * Expects a non-empty list, because badges.first() throws on an empty one. onSeeAll and onDismiss
 * are only forwarded to the buttons and the dialog, so closing it is left to the caller.
 */
@Composable
fun BadgeCelebration(badges: List<BadgeState>, onSeeAll: () -> Unit, onDismiss: () -> Unit) {
    val progress = remember { Animatable(0f) }
    // Keyed on the list, so a new list snaps progress back to 0 and replays the 2600 ms linear run
    // to 1.
    LaunchedEffect(badges) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(2600, easing = LinearEasing))
    }
    // Confetti particles (x position, start delay, spin), seeded by the badge list.
    val particles = remember(badges) {
        // Seeding with the list's hashCode makes the same list produce the same confetti on every
        // recomposition. The 70 triples hold an x fraction in [0,1), a start delay in [0,0.5) and
        // a spin factor in [0,1).
        val r = kotlin.random.Random(badges.hashCode())
        List(70) { Triple(r.nextFloat(), r.nextFloat() * 0.5f, r.nextFloat()) }
    }
    val colors = listOf(
        Color(0xFFFF5E3A), Color(0xFF00B8D4), Color(0xFFFFC94D),
        Color(0xFF34C759), Color(0xFF7C4DFF),
    )
    Dialog(onDismissRequest = onDismiss) {
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                Modifier
                    .clip(RoundedCornerShape(28.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(badges.first().badge.emoji, fontSize = 64.sp)
                Text(
                    if (badges.size == 1) "New badge!" else "${badges.size} new badges!",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                // At most six badges are listed. Nine badges show six rows and then "+ 3 more".
                badges.take(6).forEach {
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(it.badge.emoji, fontSize = 20.sp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(it.badge.title, style = MaterialTheme.typography.titleSmall)
                            Text(
                                it.badge.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                if (badges.size > 6) {
                    Text("+ ${badges.size - 6} more", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(16.dp))
                Button(onSeeAll, Modifier.fillMaxWidth()) { Text("See all badges") }
                TextButton(onDismiss) { Text("Keep going") }
            }
            // Declared after the Column in the same Box, so it paints on top of the card.
            // matchParentSize limits the confetti to the card's area.
            Canvas(Modifier.matchParentSize()) {
                // Each particle remaps t from [delay,1] onto [0,1]. With delay 0.25 and t 0.625,
                // local = 0.375 / 0.75 = 0.5.
                val t = progress.value
                particles.forEachIndexed { i, (x0, delay, spin) ->
                    val local = ((t - delay) / (1f - delay)).coerceIn(0f, 1f)
                    // Skips particles that have not started yet and those that have finished, so
                    // nothing is drawn at either end.
                    if (local <= 0f || local >= 1f) return@forEachIndexed
                    // Falls from 20 px above the top (local 0) to 20 px below the bottom (local
                    // 1). At local 0.5 on a 400 px card, y = 440 × 0.5 − 20 = 200.
                    val y = (size.height + 40f) * local - 20f
                    // The horizontal base is the x fraction times the width, plus a sine sway of
                    // up to 18 px each way. Adding i offsets the phase so particles don't sway in
                    // step.
                    val x = x0 * size.width + sin((local * 6f + i) * 1.3f) * 18f
                    // Rotation grows with local up to spin × 720 degrees at the end. A spin of 0.5
                    // ends at 360.
                    val angle = spin * 720f * local
                    rotate(angle, Offset(x, y)) {
                        // Colours cycle through the five entries by index. Alpha fades from 1 to
                        // 0.4 over the fall. The height swings between 3 and 9 px with the cosine,
                        // which makes the pieces flutter.
                        drawRect(
                            color = colors[i % colors.size].copy(alpha = 1f - local * 0.6f),
                            topLeft = Offset(x - 5f, y - 3f),
                            size = Size(10f, 6f + cos(local * 9f + i) * 3f),
                        )
                    }
                }
            }
        }
    }
}
