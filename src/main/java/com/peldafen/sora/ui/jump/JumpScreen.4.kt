package com.peldafen.sora.ui.jump

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.calc.GoStatus
import com.peldafen.sora.ui.components.StatusChip
import com.peldafen.sora.ui.share.LiveShareSwitch
import com.peldafen.sora.util.BackgroundTracking

/**
 * These labels also serve as the keys in the checklist map, so editing a label drops any saved
 * tick for it.
 */
private val gearChecks = listOf(
    "Gear check done (3-rings, reserve pin, handles)",
    "AAD on",
    "Altimeter set to zero",
    "Helmet & audible on",
    "Phone zipped in a secure pocket or mount"
)

/* ---------- Cards ---------- */

@Composable
private fun GearChecklist(map: SnapshotStateMap<String, Boolean>) {
    gearChecks.forEach { item ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = map[item] == true,
                onCheckedChange = remember(item) { { v: Boolean -> map[item] = v } }
            )
            Text(item)
        }
    }
}

/** Live-share switch + helper text. */
@Composable
private fun ColumnScope.LiveShareSection(model: JumpViewModel, liveOn: State<Boolean>, liveAllowed: State<Boolean>) {
    LiveShareSwitch(
        on = isLiveShareOn(liveOn),
        allowed = isLiveShareAllowed(liveAllowed),
        onToggle = remember(model) { { on: Boolean -> model.liveWanted.value = on } },
        target = "your jump"
    )
    // The helper text appears only when sharing is both switched on and allowed.
    if (isLiveShareOn(liveOn) && isLiveShareAllowed(liveAllowed)) {
        Text(
            "The link updates every few seconds (later when there's no signal) " +
                "and ends 30 min after landing.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/* ---------- Permissions ---------- */

fun requestLocationPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    // Fine and coarse are requested together so the user can choose approximate location instead
    // of precise.
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

fun requestUnrestrictedBackground(context: Context) {
    BackgroundTracking.requestUnrestricted(context)
}

fun requestStartupPermissions(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    val perms = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    // Notifications need a runtime grant only from API 33 (TIRAMISU) on, so the permission is
    // added just there; older versions get location alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        perms += Manifest.permission.POST_NOTIFICATIONS
    }
    launcher.launch(perms.toTypedArray())
}

@Composable
private fun CheckLine(status: GoStatus, text: String) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any status other than GO or CAUTION, current or added later, shows as "Fix".
        val icon = when (status) {
            GoStatus.GO -> "OK"
            GoStatus.CAUTION -> "Check"
            else -> "Fix"
        }
        StatusChip(status, icon)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}
