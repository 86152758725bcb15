/*
 * Builds the jumper's profile page from ProfileViewModel flows: account, rankings, badges, stats,
 * trajectories, busy and message. The view model is asked for a quiet refresh once on entry, and
 * any message it posts is shown as a snackbar and then cleared. The name field is edited locally
 * and only sent with vm.setName, the photo comes from the system image picker, and the rankings
 * card switches between a sign-in prompt and the opt-in switch with the cached rank. The latest
 * jumps list shows each trajectory as a side or top thumbnail, chosen by a chip pair.
 */
package com.peldafen.sora.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.appContainer
import com.peldafen.sora.core.data.Settings
import com.peldafen.sora.ui.components.ProfileAvatar
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.log.SideThumb
import com.peldafen.sora.ui.log.TopThumb
import com.peldafen.sora.ui.settings.SwitchRow
import com.peldafen.sora.ui.profile.ComposableSingletonsProfileScreen as Labels

/**
 * The jumper's own profile: photo and name, jump totals, the rankings opt-in, badges and the
 * trajectories of the latest jumps. Works signed out; the rankings need a sharing account.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    settings: Settings,
    onBack: () -> Unit,
    onOpenJump: (Long) -> Unit,
    onOpenRankings: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    // The container is captured once and used by the view model factory.
    val container = LocalContext.current.appContainer
    // viewModel reuses an existing ProfileViewModel for this owner, so the factory only runs the
    // first time.
    val vm: ProfileViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory always returns a ProfileViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ProfileViewModel(container) as T
        },
    )
    // Each collected flow recomposes the screen when it emits.
    val account by vm.account.collectAsState()
    val rankings by vm.rankings.collectAsState()
    val badges by vm.badges.collectAsState()
    val stats by vm.stats.collectAsState()
    val trajectories by vm.trajectories.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    // Remembered so the same host survives recomposition and can queue messages.
    val snack = remember { SnackbarHostState() }
    // Quiet: opening the profile offline shows the cached rankings without a complaint.
    LaunchedEffect(Unit) { vm.refresh(quiet = true) }
    // Keyed on the message: each new one is shown, and clearing it afterwards lets the same text
    // be posted again.
    LaunchedEffect(message) { message?.let { snack.showSnackbar(it); vm.message.value = null } }

    // The picker returns null when cancelled, and then the photo is left as it is.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { vm.setPhoto(it) }
    }
    // Whether the photo menu is open.
    var photoMenu by remember { mutableStateOf(false) }
    // Keyed on the stored name, so a saved name resets the field to what was stored.
    var name by remember(settings.profileName) { mutableStateOf(settings.profileName) }
    // rememberSaveable keeps the chosen thumbnail view across configuration changes.
    var sideView by rememberSaveable { mutableStateOf(true) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = Labels.profileTitle,
                navigationIcon = { IconButton(onClick = onBack, content = Labels.backIcon) },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The avatar, name field and progress bar form one list item.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // BottomEnd places the change-photo button over the avatar's lower corner.
                    Box(contentAlignment = Alignment.BottomEnd) {
                        ProfileAvatar(account?.user, settings.profileName, 88.dp)
                        IconButton(onClick = { photoMenu = true }, modifier = Modifier.size(30.dp), content = Labels.changePhotoIcon)
                        // The menu is anchored inside the same Box as the avatar button.
                        DropdownMenu(expanded = photoMenu, onDismissRequest = { photoMenu = false }) {
                            // ImageOnly limits the system picker to images.
                            DropdownMenuItem(text = Labels.choosePhotoMenuItem, onClick = {
                                photoMenu = false
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            })
                            // Removal goes straight to the view model without a confirmation.
                            DropdownMenuItem(text = Labels.removePhotoMenuItem, onClick = {
                                photoMenu = false
                                vm.removePhoto()
                            })
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        // take(60) caps the name, so pasted text longer than 60 characters keeps
                        // only its first 60.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it.take(60) },
                            label = { Text("Your name") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Enabled only when the trimmed field differs from the stored name; with
                        // "Ana" stored, typing "Ana " keeps the button disabled.
                        TextButton(onClick = { vm.setName(name) }, enabled = name.trim() != settings.profileName) {
                            Text("Save name")
                        }
                    }
                }
                // Shown under the header row while the view model reports busy.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            }

            // The totals card appears only once stats is non-null.
            stats?.let { s ->
                item {
                    SectionCard("My jumps") {
                        // "%,d" groups digits in the default locale, e.g. 1234 as "1,234".
                        Text("%,d jumps".format(s.totalJumps), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        // Integer division truncates to whole minutes, so 119 s of freefall shows
                        // as 1 min; a single drop zone drops the plural "s".
                        Text(
                            "${s.thisYear} this year · ${s.dropZones} drop zone${if (s.dropZones == 1) "" else "s"} · " +
                                "${s.freefallSeconds / 60} min freefall · ${s.canopySeconds / 60} min under canopy",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            item {
                SectionCard("Rankings") {
                    // The cached rankings, which may be null before any have loaded.
                    val cached = rankings?.rankings
                    // Signed out, the card offers sign-in and still lets the rankings be viewed.
                    if (account == null) {
                        Text("Sign in to a sharing account to appear in the rankings.", style = MaterialTheme.typography.bodyMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = onOpenAccount, content = Labels.signInToJoinButton)
                            OutlinedButton(onClick = onOpenRankings, content = Labels.seeRankingsButton)
                        }
                    } else {
                        // Signed in, the switch reflects settings.showInRankings and hands changes
                        // to SetRankedCallback.
                        SwitchRow("Show me in the rankings", settings.showInRankings, SetRankedCallback(vm))
                        // The rank line appears only when the cached rankings exist and carry an
                        // entry for this user.
                        cached?.me?.let {
                            Text(
                                "You are #${it.rank} of ${cached.rankedJumpers} with %,d jumps".format(it.totalJumps),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        TextButton(onClick = onOpenRankings, content = Labels.seeAllRankingsButton)
                    }
                }
            }

            // BadgesSection receives the sign-in state and the public-badges setting with its
            // change callback.
            item {
                BadgesSection(
                    badges = badges,
                    signedIn = account != null,
                    showPublic = settings.showBadgesPublic,
                    onShowPublic = SetShowBadgesPublicCallback(vm),
                    onOpenJump = onOpenJump,
                )
            }

            // The heading and the side/top chips scroll as one item above the trajectories.
            item {
                Text("Latest jumps", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = sideView, onClick = { sideView = true }, label = Labels.sideViewChip)
                    FilterChip(selected = !sideView, onClick = { sideView = false }, label = Labels.topViewChip)
                }
            }
            // Copied to a local val so the null and empty checks below can smart-cast it.
            val shown = trajectories
            when {
                // Null until the first build has finished.
                shown == null -> item(content = Labels.loadingItem)
                // An empty list means the build finished with no jumps to show.
                shown.isEmpty() -> item(content = Labels.noJumpsItem)
                else -> items(shown, key = { it.jump.id }) { t ->
                    Card(onClick = { onOpenJump(t.jump.id) }, modifier = Modifier.fillMaxWidth()) {
                        // Each card opens its jump by id when tapped.
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Jump #${t.jump.jumpNumber}", fontWeight = FontWeight.SemiBold)
                                // The drop zone line is skipped when its name is blank.
                                if (t.jump.dzName.isNotBlank()) Text(t.jump.dzName, style = MaterialTheme.typography.bodySmall)
                            }
                            // The side view uses a wide 140 by 64 dp thumbnail and the top view a
                            // 64 dp square.
                            if (sideView) SideThumb(t.side, Modifier.size(width = 140.dp, height = 64.dp))
                            else TopThumb(t.top, Modifier.size(64.dp))
                        }
                    }
                }
            }
            // Extra space at the end so the last card is not flush with the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
