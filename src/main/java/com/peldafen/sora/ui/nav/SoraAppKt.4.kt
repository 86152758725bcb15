/*
 * Shows a log home that switches between a timeline screen and a tracks screen, with a profile
 * button beside the switch. A saveable boolean decides which screen fills the area under the
 * toggle row. The caller's navigation callbacks are handed straight to whichever screen is
 * showing. The profile button shows the stored avatar image when settings hold a path, and a
 * default icon otherwise.
 */
package com.peldafen.sora.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldafen.sora.core.data.Avatars
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.getAppContainer
import com.peldafen.sora.ui.log.LogScreen
import com.peldafen.sora.ui.tracks.TracksScreen

// Log home: a segmented log/tracks switch with the profile button, above the selected screen.
@Composable
private fun LogHome(
    settings: Settings,
    onOpenJump: (Long) -> Unit,
    onOpenTrack: (Long) -> Unit,
    onOpenMap: () -> Unit,
    onOpenProfile: () -> Unit,
    onCompare: (List<Long>) -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes and saved-state
    // restoration, so the screen reopens on the same view; it starts on the timeline (false).
    var tracksShown by rememberSaveable { mutableStateOf(false) }
    val ctx = LocalContext.current
    val account by getAppContainer(ctx).account.account.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Toggle row: log / tracks switch plus the profile button.
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 12.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the segmented buttons all the row width left after the 10dp spacer
            // and the 44dp profile button.
            SingleChoiceSegmentedButtonRow(Modifier.weight(1f)) {
                // itemShape(0, 2) and itemShape(1, 2) give the left and right end shapes of a
                // two-item row; selection is !tracksShown versus tracksShown, so exactly one
                // button is selected at a time.
                SegmentedButton(!tracksShown, { tracksShown = false }, SegmentedButtonDefaults.itemShape(0, 2),
                    label = { Text("Timeline") })
                SegmentedButton(tracksShown, { tracksShown = true }, SegmentedButtonDefaults.itemShape(1, 2),
                    label = { Text("Tracks") })
            }
            Spacer(Modifier.size(10.dp))
            IconButton(onOpenProfile, Modifier.size(44.dp)) {
                // An empty avatarPath means no avatar is set; otherwise Crop plus a CircleShape
                // clip fills the 44dp button as a circle, with no substitute painter while loading
                // or on error.
                if (settings.avatarPath.isNotEmpty()) AsyncImage(Avatars.file(settings.avatarPath), "Profile",
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().clip(CircleShape),
                    placeholder = null, error = null, fallback = null, onState = null)
                else Icon(Icons.Default.AccountCircle, "Profile", modifier = Modifier.size(36.dp))
            }
        }
        // weight(1f) gives the selected screen all the height below the toggle row.
        Box(Modifier.weight(1f)) {
            // Only the selected screen is in composition, so switching tabs drops the other
            // screen's non-saveable remembered state.
            if (tracksShown) TracksScreen(settings, onOpenTrack, onOpenMap)
            else LogScreen(settings, onOpenJump, onCompare, onOpenProfile)
        }
    }
}
