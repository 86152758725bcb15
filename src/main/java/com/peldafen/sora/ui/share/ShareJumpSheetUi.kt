/*
 * Builds a plain-text caption for a shared jump and draws the share sheet for one jump. Card
 * rendering, publishing, image-only sharing, sign-in and activity-card loading are handed to
 * helper functions. Those helpers receive the MutableState holders themselves, and the sheet reads
 * the same holders through delegated properties, so values the helpers write recompose the
 * preview, spinner, buttons and message. A LaunchedEffect keyed by a string of every card input
 * starts the preview render, and the publish helper gets that key along with the render-key and
 * bitmap holders. shareText also supplies the activity image editor's caption.
 */
package com.peldafen.sora.ui.share

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.account.Visibility
import com.peldafen.sora.core.calc.AltitudeUnit
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.CardFormat
import com.peldafen.sora.core.share.CardMap
import com.peldafen.sora.core.share.ShareIds
import com.peldafen.sora.ui.account.GoogleSignInButton
import com.peldafen.sora.ui.settings.SwitchRow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Plain-text caption for a shared jump, with the replay link when there is one. */
fun shareText(j: com.peldafen.sora.core.data.JumpEntity, settings: com.peldafen.sora.core.data.Settings, url: String?): String {
    // Only feet counts as imperial; any other altitude unit prints metres.
    val imperial = settings.units.altitude == AltitudeUnit.FEET
    // Altitudes are stored in feet, and metres divide by 3.28084 and round: 4000 ft gives 1219.2,
    // printed as "1,219 m". Locale.US fixes the comma grouping whatever the device locale is, and
    // a null altitude stays null so its part is dropped.
    fun alt(ft: Int?) = ft?.let { if (imperial) "%,d ft".format(java.util.Locale.US, it) else "%,d m".format(java.util.Locale.US, (it / 3.28084).roundToInt()) }
    // listOfNotNull drops a missing altitude or freefall time, so the list holds zero, one or two
    // parts in this order.
    val bits = listOfNotNull(
        alt(j.exitAltitudeFt)?.let { "exit $it" },
        j.freefallSeconds?.let { "$it s freefall" }
    )
    // Example: an exit of 13500 ft and 60 s of freefall give ": exit 13,500 ft, 60 s freefall";
    // with neither, no colon is added at all.
    val tail = if (bits.isEmpty()) "" else ": " + bits.joinToString(", ")
    // A blank drop zone name is left out entirely instead of printing "at" with nothing after it.
    val dz = if (j.dzName.isNotBlank()) " at ${j.dzName}" else ""
    val base = "Jump #${j.jumpNumber}$dz$tail"
    // With a url the caption ends in the replay link; without one it ends in a fixed credit. For
    // jump 42 with no drop zone and only a 4000 ft exit shown in metres, the base is "Jump #42:
    // exit 1,219 m".
    return if (url != null) "$base — replay it in 3D: $url" else "$base (shared with Sora)"
}

/**
 * "Share a jump" bottom sheet:
 *  1. A branded card image with a chosen format and map style, shareable without an account.
 *  2. If signed in, publish the jump online and offer a link that replays the descent in 3D.
 *  An alternative mode lets the user build an activity image instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareJumpSheet(jumpId: Long, settings: Settings, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val container = context.appContainer
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val account by container.account.account.collectAsState()
    // remember(jumpId) keeps one flow until jumpId changes; the initial null stands for still
    // loading.
    val jump by remember(jumpId) { container.jumps.observe(jumpId) }.collectAsState(initial = null)

    // A share id minted locally, used until the jump has one of its own.
    val potentialShareId = rememberSaveable { ShareIds.next() }
    // The states themselves are handed to the share helpers, which read and set them.
    val formatState = rememberSaveable { mutableStateOf(CardFormat.POST) }
    // The delegate reads and writes formatState, so a chip tap here and a write by a helper both
    // go to the same holder.
    var format by formatState
    val cardMapState = rememberSaveable { mutableStateOf(CardMap.SATELLITE) }
    var cardMap by cardMapState
    // Kept as a plain variable because no helper receives it; only the computed visibility is
    // passed on.
    var visibilityId by rememberSaveable { mutableStateOf<String?>(null) }
    val includeNotesState = rememberSaveable { mutableStateOf(false) }
    var includeNotes by includeNotesState
    val includeWindsState = rememberSaveable { mutableStateOf(true) }
    var includeWinds by includeWindsState

    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    // Read-only here; only the helpers given bitmapState can replace the preview.
    val bitmap by bitmapState
    // Inputs key the current preview bitmap was rendered from.
    val renderedKeyState = remember { mutableStateOf<String?>(null) }
    // renderedKeyState starts null, which never equals an inputsKey string, so no bitmap counts as
    // current before the first render stores its key. loadingState is written through its holder
    // and drives the spinner and both buttons.
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState

    // False shows the jump card controls, true shows the activity image editor; saved across
    // recreation.
    var editing by rememberSaveable { mutableStateOf(false) }
    val publishingState = remember { mutableStateOf(false) }
    val publishing by publishingState
    val messageState = remember { mutableStateOf<String?>(null) }
    // message is set directly by the copy and sign-in actions, and the helpers write it through
    // messageState.
    var message by messageState

    // Opens at full height with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Until the jump arrives only the progress bar is drawn, and the early return keeps the
        // rest from running with a null jump.
        val j = jump ?: run {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(16.dp)); return@ModalBottomSheet
        }
        val isSignedIn = account != null
        // Precedence: the choice made in this sheet, then the jump's stored visibility, then the
        // user's default; all three may be null.
        val visibility = Visibility.of(visibilityId ?: j.shareVisibility ?: account?.user?.defaultVisibility)
        // The jump's own id once it has one, otherwise the saved potentialShareId, so the link
        // stays stable before the first publish.
        val effectiveId = j.shareId ?: potentialShareId
        val link = ShareIds.url("https://share.example/sora", effectiveId)
        // Signed out, the card is rendered without a link; signing in changes inputsKey and
        // re-renders with it.
        val shareUrl = link.takeIf { isSignedIn }
        val creator = account?.user?.shownName

        // Re-render the card whenever anything on it changes.
        val inputsKey = "$format|$cardMap|$shareUrl|${settings.units}|${j.jumpNumber}|$creator"
        // A render failure leaves bitmap null, which shows an empty frame instead of crashing.
        // The key is set only after bitmap, so publishing can tell whether the preview belongs to
        // the current inputs.
        LaunchedEffect(inputsKey) {
            // ShareJumpPreviewRender is called with the inputs and state holders, and the value it
            // returns is then called with the effect's CoroutineScope; when inputsKey changes,
            // that scope is cancelled and a fresh call starts.
            ShareJumpPreviewRender(
                inputsKey, loadingState, container, jumpId, shareUrl, settings, creator,
                formatState, cardMapState, bitmapState, renderedKeyState,
            )(this)
        }

        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Share jump #${j.jumpNumber}", style = MaterialTheme.typography.titleLarge)

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = !editing, onClick = { editing = false }, label = { Text("Jump card") })
                FilterChip(selected = editing, onClick = { editing = true }, label = { Text("Activity image") })
            }

            if (editing) {
                // The link is passed only after a sync; an unsynced shareUrl counts as absent.
                val syncedUrl = j.shareUrl.takeIf { j.shareSyncedAt != null }
                // A null result from loadActivityCard becomes an IllegalStateException with "Jump
                // not found", thrown from inside the loader.
                ActivityImageEditor(
                    "jump:$jumpId:${settings.units}:$syncedUrl:$creator",
                    suspend { loadActivityCard(container, jumpId, syncedUrl, settings, creator) ?: error("Jump not found") },
                    { shareText(j, settings, syncedUrl) }
                )
            } else {
                val cardImage = bitmap
                // Width over height of the chosen format; for example, a 1080 by 1920 format gives
                // 0.5625.
                val previewAspectRatio = format.width.toFloat() / format.height.toFloat()
                // The 460 dp height cap is applied first, so tall formats narrow while wide ones
                // fill the width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 460.dp)
                        .aspectRatio(previewAspectRatio, matchHeightConstraintsFirst = true)
                        .clip(RoundedCornerShape(16.dp))
                        .align(Alignment.CenterHorizontally),
                    contentAlignment = Alignment.Center
                ) {
                    // The previous bitmap stays visible under the spinner until a new one is
                    // written to bitmapState.
                    cardImage?.let { img ->
                        Image(img.asImageBitmap(), "Share card preview", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                    }
                    if (loading) CircularProgressIndicator()
                }

                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip writes formatState, which changes inputsKey and restarts the
                    // render.
                    CardFormat.entries.forEach { f ->
                        FilterChip(selected = format == f, onClick = { format = f }, label = { Text(f.label) })
                    }
                }
                // Card background map style.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CardMap.entries.forEach { m ->
                        FilterChip(selected = cardMap == m, onClick = { cardMap = m }, label = { Text(m.label) })
                    }
                }

                if (isSignedIn) {
                    Text("Who can open the link", style = MaterialTheme.typography.labelLarge)
                    // Only the id is stored; visibility is recomputed from it on the next
                    // recomposition.
                    VisibilityPicker(visibility, { visibilityId = it.id })
                    // Each switch appears only when there is something to include, but its value
                    // is always sent with the upload.
                    if (j.notes.isNotBlank()) {
                        SwitchRow("Include my notes", includeNotes, onChange = { includeNotes = it })
                    }
                    if (j.windsAloftJson != null) {
                        SwitchRow("Include the winds-aloft forecast", includeWinds, onChange = { includeWinds = it })
                    }

                    // publishing and loading are read from the same holders the helpers receive,
                    // so whatever those helpers write decides whether this button is enabled.
                    Button(
                        onClick = {
                            scope.launch {
                                // The preview is reused only if it was rendered from the current
                                // inputs (inputsKey). The id is the same one used to build the
                                // displayed link, so the published copy matches the preview.
                                shareJump(
                                    container, jumpId, j, j.shareId ?: potentialShareId, visibility,
                                    settings, creator, inputsKey, publishingState, messageState,
                                    cardMapState, formatState, renderedKeyState, bitmapState,
                                    includeNotesState, includeWindsState,
                                )
                            }
                        },
                        enabled = !publishing && !loading,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Once the jump has a sync time, the label presents the action as an
                        // update of the online copy.
                        Text(
                            if (j.shareSyncedAt != null) "Share again (updates the online copy)" else "Share link + image",
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Share a link anyone can replay in 3D", fontWeight = FontWeight.Bold)
                            Text(
                                "Sign in with Google to upload this jump to share.example/sora. Viewers don't need the app.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // An earlier message is cleared first; a failed sign-in leaves its reason.
                            GoogleSignInButton(true) { scope.launch { message = null; signIn(container, context, messageState) } }
                        }
                    }
                }

                // Card-only share; needs no account.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Clearing first removes the previous outcome before this share
                            // starts.
                            message = null
                            // Failures become an on-screen message. Success shows nothing, since
                            // the system share sheet takes over.
                            shareJumpImage(publishingState, container, jumpId, settings, creator, j, formatState, cardMapState, messageState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !publishing && !loading
                ) {
                    Text("Share image only")
                }

                // The link row appears only when the jump has both a share id and a sync time.
                if (j.shareId != null && j.shareSyncedAt != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The stored shareUrl wins over the locally built link.
                        val effectiveUrl = j.shareUrl ?: link
                        Text(effectiveUrl, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        // Copies the same text shown beside the button, using the same fallback.
                        TextButton(onClick = { clipboard.setText(AnnotatedString(j.shareUrl ?: link)); message = "Link copied" }) {
                            Text("Copy")
                        }
                    }
                }
                if (publishing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // Only one message shows at a time; each action overwrites the last.
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            }
        }
    }
}
