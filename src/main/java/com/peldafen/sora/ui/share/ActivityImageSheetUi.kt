/*
 * Shows a bottom sheet that turns a recorded track into a shareable image, along with the editor
 * that renders and delivers it. The sheet creates an editor keyed by the track id and unit
 * setting. It hands the editor a builder that loads the track card, plus the message that goes
 * with a shared image. Inside the editor, saved picker choices and a decoded photo feed a render
 * effect that produces the preview. Share and export pass that preview, together with the
 * background, saving and status state holders, to ActivityImageShare and ActivityImageSave, which
 * run in the editor's coroutine scope.
 */
package com.peldafen.sora.ui.share

import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.core.share.ActivityBackground
import com.peldafen.sora.core.share.ActivityCard
import com.peldafen.sora.core.share.ActivityFormat
import com.peldafen.sora.core.share.CardMap
import com.peldafen.sora.appContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet that turns a recorded track into a shareable image.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareTrackImageSheet(
    placemarkId: Long,
    settings: Settings,
    onDismiss: () -> Unit,
) {
    // c is the app container. The account flow is collected as State, and that State object, not
    // its current value, is what goes to ShareTrackCard.
    val c = LocalContext.current.appContainer
    val account = c.account.account.collectAsState()

    // skipPartiallyExpanded opens the sheet straight at full height. The column scrolls so that
    // content taller than the sheet stays reachable.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Share track image", style = MaterialTheme.typography.titleLarge)
            // The key joins track id and units, so placemark 42 gives track:42: followed by the
            // units value, and switching units restarts the editor's build. ShareTrackCard(...) is
            // invoked, and a null result becomes an IllegalStateException. The editor's
            // runCatching swallows it, leaving no card and the spinner showing. Suppose the big
            // values are 5.2 km, a dash and 31 min. The message then lists only 5.2 km and 31 min,
            // joined by the separator, between the title and the closing sentence.
            ActivityImageEditor(
                key = "track:$placemarkId:${settings.units}",
                build = { ShareTrackCard(c, placemarkId, settings, account)() ?: error("Track not found") },
                shareText = { card ->
                    // Placeholder stats ("\u2014") are left out of the message.
                    "${card.emoji} ${card.title} \u2014 " +
                        card.big.filter { it.value != "\u2014" }.joinToString(" \u00b7 ") { it.value } +
                        ". Tracked with Sora."
                },
            )
        }
    }
}

/**
 * The editor for a shareable activity image: a preview of the card, a background
 * picker (map, dark, the person's own photo, or a transparent sticker), a map-style
 * picker, a format picker, and "Share image" / "Export image" buttons.
 */
@Composable
fun ActivityImageEditor(
    key: String,
    build: suspend () -> ActivityCard,
    shareText: (ActivityCard) -> String,
) {
    // scope belongs to this composition, so share and export jobs launched from it stop if the
    // editor leaves.
    val context = LocalContext.current
    val container = context.appContainer
    val scope = rememberCoroutineScope()

    var format by rememberSaveable { mutableStateOf(ActivityFormat.STORY) }
    // background, saving and status keep their MutableState holders alongside the delegates,
    // because the holders themselves are handed to ActivityImageShare and ActivityImageSave. Those
    // helpers therefore see each value as it is when they read it, not a copy taken at tap time.
    val backgroundState = rememberSaveable { mutableStateOf(ActivityBackground.MAP) }
    var background by backgroundState
    var mapStyle by rememberSaveable { mutableStateOf(CardMap.SATELLITE) }
    var photoUri by rememberSaveable { mutableStateOf<String?>(null) }
    var photo by remember { mutableStateOf<Bitmap?>(null) }

    var card by remember { mutableStateOf<ActivityCard?>(null) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var rendering by remember { mutableStateOf(false) }
    // saving is a val delegate, so this code only reads it. savingState is otherwise referenced
    // only in the two helper calls, so only those helpers can set it.
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState

    // A cancelled pick returns a null URI, and a previously chosen photo and the current
    // background are then kept. A photo background reverts to the map only when no photo was ever
    // chosen.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            photoUri = uri.toString()
            background = ActivityBackground.PHOTO
        } else if (photoUri == null && background == ActivityBackground.PHOTO) {
            background = ActivityBackground.MAP // user backed out of the first pick
        }
    }

    // Gather the content off the main thread.
    LaunchedEffect(key) {
        // ActivityCardBuild wraps build and serves as withContext's block, so the build runs on
        // Dispatchers.Default. A new key cancels the running build, and any exception leaves card
        // null.
        card = runCatching { withContext(Dispatchers.Default, ActivityCardBuild(build)) }.getOrNull()
    }

    // Decode the picked photo to a bitmap.
    LaunchedEffect(photoUri) {
        // ActivityPhotoDecode runs on Dispatchers.IO as withContext's block. The bitmap is held
        // with remember, so after recreation it is rebuilt here from the saved URI. A null URI
        // clears it. A set URI with a null result posts an error but keeps the photo background.
        photo = photoUri?.let { uri ->
            withContext(Dispatchers.IO, ActivityPhotoDecode(context, uri))
        }
        if (photoUri != null && photo == null) status = "Couldn't open that photo"
    }

    // Re-render the preview when the inputs change.
    LaunchedEffect(card, format, background, mapStyle, photo) {
        // No card means nothing to render. Because card is a key, the effect runs again once the
        // card arrives.
        val c = card ?: return@LaunchedEffect
        // Changing any of the five keys cancels this run and starts a new one. A failed render
        // leaves preview null, which disables both buttons.
        rendering = true
        preview = runCatching {
            container.share.activityRenderer.render(c, format, background, mapStyle, photo)
        }.getOrNull()
        rendering = false
    }

    // The preview box's aspect ratio is the format's width over height, with height constraints
    // tried first. For example, a 1080 by 1920 format gives 0.5625.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Preview, sized to the chosen format. A transparent sticker sits on a
        // tinted stand-in so the cut-out isn't judged against plain black.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .aspectRatio(format.width.toFloat() / format.height, matchHeightConstraintsFirst = true)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (background == ActivityBackground.STICKER) Color(0xFF5A6B80) else Color.Black,
                )
                .align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center,
        ) {
            val p = preview
            if (p != null) {
                Image(
                    bitmap = p.asImageBitmap(),
                    contentDescription = "Preview of the image to share",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
            }
            // The spinner overlays the old preview during a re-render and shows alone until the
            // first card exists.
            if (rendering || card == null) CircularProgressIndicator()
        }

        Text("Background", style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With no photo yet, the photo chip opens the picker rather than selecting photo. The
            // background switches only when the picker returns a URI.
            ActivityBackground.entries.forEach { b ->
                FilterChip(
                    selected = background == b,
                    onClick = {
                        if (b == ActivityBackground.PHOTO && photoUri == null) {
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        } else {
                            background = b
                        }
                    },
                    label = { Text(b.label) },
                )
            }
        }

        // mapStyle persists while another background is active, so returning to the map brings
        // back the last style.
        when (background) {
            ActivityBackground.MAP -> Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                CardMap.entries.forEach { m ->
                    FilterChip(
                        selected = mapStyle == m,
                        onClick = { mapStyle = m },
                        label = { Text(m.label) },
                    )
                }
            }
            ActivityBackground.PHOTO -> TextButton(
                onClick = {
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            ) { Icon(Icons.Outlined.PhotoLibrary, contentDescription = null); Text(" Change photo") }
            ActivityBackground.STICKER -> Text(
                "A transparent PNG: add it as a sticker on your own photo or video in " +
                    "Instagram or WhatsApp stories.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            ActivityBackground.DARK -> Unit
        }

        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The format is a render key, so picking one both reshapes the preview box and starts
            // a new render.
            ActivityFormat.entries.forEach { f ->
                FilterChip(
                    selected = format == f,
                    onClick = { format = f },
                    label = { Text(f.label) },
                )
            }
        }

        // Both buttons share this flag, so nothing can start while a save or render is running or
        // before a preview exists.
        val enabled = !saving && !rendering && preview != null
        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            onClick = {
                val p = preview ?: return@Button
                val c = card ?: return@Button
                // Stickers go out as PNG; images as JPEG. A failure shows in status.
                scope.launch {
                    // The helper is built with the preview and card captured at tap time, then
                    // invoked with the launched coroutine's own scope.
                    ActivityImageShare(savingState, container, p, shareText, c, backgroundState, statusState)(this)
                }
            },
        ) {
            Icon(Icons.Outlined.Share, contentDescription = null)
            Text(" Share image")
        }
        // Export appears only from Android 10 (API 29) upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                onClick = {
                    val p = preview ?: return@OutlinedButton
                    // Saved to Pictures/Sora (a PNG for stickers); the outcome shows in status.
                    scope.launch {
                        // Only the preview, not the card or shareText, goes to ActivityImageSave,
                        // which is invoked with the launched scope just like share.
                        ActivityImageSave(container, p, savingState, backgroundState, statusState)(this)
                    }
                },
            ) {
                Icon(Icons.Outlined.Save, contentDescription = null)
                Text(" Export image")
            }
        }
        // The shown code never sets status back to null, so each message remains until a newer one
        // replaces it.
        status?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    }
}
