/*
 * Renders the sharing-account screen in Compose. It shows either a signed-out introduction with a
 * hand-drawn Google sign-in button, or a signed-in view with profile editing, the list of shared
 * jumps and account controls. AccountScreen builds an AccountViewModel from the app container,
 * collects its flows, and passes plain values and callbacks down to SignedOut, SignedIn and
 * SharedJumpRow. Every user action goes back to a view-model method. The composables keep only
 * short-lived UI state: field drafts, open menus and confirmation dialogs. The message flow works
 * as a one-shot channel: the screen shows a message in a snackbar, then clears it.
 */
package com.peldafen.sora.ui.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldafen.sora.R
import com.peldafen.sora.core.account.Account
import com.peldafen.sora.core.account.JumpSummary
import com.peldafen.sora.core.account.Visibility
import com.peldafen.sora.appContainer
import com.peldafen.sora.ui.components.Formats
import com.peldafen.sora.ui.components.Links
import com.peldafen.sora.ui.components.ProfileAvatar
import com.peldafen.sora.ui.components.SectionCard
import com.peldafen.sora.ui.share.VisibilityPicker

/**
 * The sharing account screen: Google sign-in, profile, shared jumps and
 * account deletion.
 *
 * All the state lives in [AccountViewModel]. This screen only collects,
 * forwards and renders.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val container = context.appContainer
    // The factory is needed because AccountViewModel takes the container as a constructor
    // argument. viewModel() only calls create when this owner has no instance yet, so later
    // recompositions reuse the first instance and do not build a new one.
    val viewModel: AccountViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // create ignores modelClass and always returns an AccountViewModel, so the cast holds
            // only because this factory is used for that one type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AccountViewModel(container) as T
        },
    )
    // Each collectAsState turns a view-model flow into Compose state, so any new emission
    // recomposes the readers below.
    val account by viewModel.account.collectAsState()
    val myJumps by viewModel.jumps.collectAsState()
    val busy by viewModel.loading.collectAsState()
    val message by viewModel.message.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever message changes. If a new message arrives while a snackbar is
    // showing, the running effect is cancelled and the new text is shown instead. Setting the
    // value back to null also restarts the effect, but the null check makes that pass do nothing.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            // Clearing after showSnackbar returns lets the same text be shown again later, since a
            // state flow does not re-emit a value equal to its current one.
            viewModel.message.value = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sharing account") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    if (account != null) {
                        // Refresh is only offered once there is an account to refresh.
                        IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Filled.Refresh, "Refresh") }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The bar sits above the content while loading is true. Nothing below is disabled, so
            // buttons stay clickable during a request.
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            val configured by viewModel.configured.collectAsState()
            // Checks once whether Google sign-in is available.
            LaunchedEffect(Unit) { refreshAccountConfig(viewModel) }

            if (account == null) {
                // The composition's context is passed along with the sign-in request.
                SignedOut(configured = configured, onSignIn = { viewModel.signIn(context) })
            } else {
                // A delegated property cannot be smart-cast, so the non-null check above has to be
                // restated with !! here.
                SignedIn(account = account!!, jumps = myJumps, viewModel = viewModel)
            }
        }
    }
}

/**
 * Declared on ColumnScope so the logo can use align to centre itself in the caller's column.
 */
@Composable
private fun ColumnScope.SignedOut(configured: Boolean, onSignIn: () -> Unit) {
    Image(
        painter = painterResource(R.drawable.sora_logo),
        contentDescription = "Sora logo",
        modifier = Modifier
            .size(112.dp)
            .align(Alignment.CenterHorizontally),
    )
    SectionCard("Share your jumps") {
        Text(
            "Create a web page for any jump — you choose how much of it people can see. They " +
                "open it in any browser, with no app and no sign-in. Your logbook stays " +
                "entirely on your phone; you upload only what you publish, and you can take " +
                "it down at any time.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // The button stays enabled even when configured is false. Sign-in can still be attempted, and
    // the warning below only informs the user.
    GoogleSignInButton(enabled = true, onClick = onSignIn)
    if (!configured) {
        Text(
            "Google sign-in isn't switched on at jumps.example yet (or the phone is offline). It starts working automatically once it is — no update needed.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text(
        "Uses your Google name, email and profile picture. Privacy policy: jumps.example/sora/privacy",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The "Continue with Google" sign-in button.
 */
@Composable
fun GoogleSignInButton(enabled: Boolean, onClick: () -> Unit) {
    // A corner radius of 26dp is half the 52dp minimum height, so at that height the ends are
    // fully round. The colours are fixed and do not follow the app theme.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color(0xFFFFFFFF),
            contentColor = Color(0xFF1F1F1F),
        ),
        border = BorderStroke(1.dp, Color(0xFF747775)),
    ) {
        // The white circle behind the canvas keeps the logo on a white disc even if the button's
        // container colour changes.
        Canvas(
            modifier = Modifier
                .size(18.dp)
                .background(Color.White, CircleShape),
        ) {
            val stroke = Stroke(width = 2.8.dp.toPx(), cap = StrokeCap.Round)
            // A stroke is centred on its path, so the oval is shrunk by one stroke width and
            // shifted by half of one. The stroke's outer edge then touches the canvas edge. At
            // 18dp the oval is 15.2dp square, starting 1.4dp in from each side.
            val inset = Size(size.width - 2.8.dp.toPx(), size.height - 2.8.dp.toPx())
            val topLeft = Offset(1.4.dp.toPx(), 1.4.dp.toPx())
            // Four coloured arcs and the crossbar form the "G".
            drawArc(Color(0xFF4285F4), 270f, 180f, false, topLeft, inset, style = stroke)   // blue, right
            drawArc(Color(0xFF34A853), 90f, 90f, false, topLeft, inset, style = stroke)     // green, bottom
            drawArc(Color(0xFFFBBC05), 0f, 90f, false, topLeft, inset, style = stroke)      // yellow
            drawArc(Color(0xFFEA4335), 180f, 90f, false, topLeft, inset, style = stroke)    // red, top-left
            // The crossbar runs along the vertical centre from 52% to 95% of the width, about
            // 9.4dp to 17.1dp on an 18dp canvas. The square cap extends each end by half the
            // stroke width.
            drawLine(
                color = Color(0xFF4285F4),
                start = Offset(size.width * 0.52f, size.height * 0.5f),
                end = Offset(size.width * 0.95f, size.height * 0.5f),
                strokeWidth = 2.8.dp.toPx(),
                cap = StrokeCap.Square,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            "Continue with Google",
            fontFamily = FontFamily.SansSerif,
            fontWeight = FontWeight.Medium,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun SignedIn(account: Account, jumps: List<JumpSummary>, viewModel: AccountViewModel) {
    val context = LocalContext.current
    // The drafts are keyed on account.user. When a different user value arrives, such as after a
    // save or a refresh, the fields reset to the server values and any unsaved edits are dropped.
    // The display name falls back to name when no display name is set.
    var displayName by remember(account.user) { mutableStateOf(account.user.displayName ?: account.user.name) }
    var handle by remember(account.user) { mutableStateOf(account.user.handle ?: "") }
    // Visibility.of maps the stored id to an entry so the picker can show it.
    var defaultVisibility by remember(account.user) { mutableStateOf(Visibility.of(account.user.defaultVisibility)) }
    // Not keyed on the user, so an open delete dialog survives a profile reload.
    var confirmDelete by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        ProfileAvatar(account.user, account.user.shownName, 64.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the name column all the width left after the avatar and the spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(account.user.shownName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(account.user.email, style = MaterialTheme.typography.bodyMedium)
        }
    }

    SectionCard("Profile") {
        OutlinedTextField(
            value = displayName,
            onValueChange = { displayName = it.take(60) },
            label = { Text("Display name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = handle,
            onValueChange = { text ->
                handle = text.lowercase()
                    .filter { it.isLetterOrDigit() || it == '_' }
                    .take(30)
            },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            supportingText = {
                Text(
                    if (handle.isBlank()) "Set one to get a public profile page"
                    else "jumps.example/sora/u/$handle",
                )
            },
        )
        Text("New shares are visible to", style = MaterialTheme.typography.labelLarge)
        VisibilityPicker(defaultVisibility, { defaultVisibility = it })
        Button(
            onClick = { viewModel.saveProfile(displayName, handle, defaultVisibility.id) },
        ) { Text("Save profile") }
        // The link appears only when the server has provided a profile URL.
        account.user.profileUrl?.let { url ->
            TextButton(onClick = { Links.open(context, url, false) }) { Text("View my public profile") }
        }
    }

    SectionCard("My shared jumps") {
        if (jumps.isEmpty()) {
            Text("Nothing shared yet. Open a jump in your logbook and tap Share.", style = MaterialTheme.typography.bodyMedium)
        }
        // A divider goes between rows, never after the last. With 3 jumps, lastIndex is 2, so only
        // rows 0 and 1 get one.
        jumps.forEachIndexed { index, jump ->
            SharedJumpRow(
                jump = jump,
                onVisibility = { viewModel.setVisibility(jump, it) },
                onDelete = { viewModel.deleteOnline(jump) },
            )
            if (index < jumps.lastIndex) HorizontalDivider()
        }
    }

    SectionCard("Account") {
        // Sign-out has no confirmation step, unlike account deletion.
        OutlinedButton(onClick = { viewModel.signOut() }, modifier = Modifier.fillMaxWidth()) {
            Text("Sign out")
        }
        TextButton(
            onClick = { confirmDelete = true },
        ) { Text("Delete account and all shared jumps") }
        Text(
            "Your logbook on this phone is not affected by signing out or deleting the account.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (confirmDelete) {
        // This state lives inside the if block, so it leaves the composition when the dialog
        // closes, and each opening starts with an empty field.
        var typed by remember { mutableStateOf("") }
        // Confirm is enabled only when the trimmed input is exactly "DELETE". For example, "
        // DELETE " passes but "delete" does not. The dialog is closed before deleteAccount is
        // called.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete account?") },
            text = {
                Column {
                    Text(
                        "Your account and every shared jump are permanently deleted from " +
                            "jumps.example. Shared links stop working. Type DELETE to confirm.",
                    )
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        singleLine = true,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = typed.trim() == "DELETE",
                    onClick = {
                        confirmDelete = false
                        viewModel.deleteAccount()
                    },
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun SharedJumpRow(jump: JumpSummary, onVisibility: (Visibility) -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each row has its own menu and dialog flags, so opening one row's menu does not affect the
    // others.
    var menuOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank title falls back to "Jump", and a long title is cut to one line with an
            // ellipsis.
            Text(jump.title.ifBlank { "Jump" }, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops the date when startedAt is 0 or less, so the line can have two
            // or three parts. The count is pluralised only for exactly 1: "1 view", but "0 views"
            // and "2 views".
            val parts = listOfNotNull(
                jump.startedAt.takeIf { it > 0 }?.let { Formats.date(it) },
                Visibility.of(jump.visibility).label,
                "${jump.views} view${if (jump.views == 1) "" else "s"}",
            )
            Text(parts.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = { Links.open(context, jump.url, false) }) { Text("Open") }
        // The Box makes the icon button the anchor, so the dropdown opens next to it.
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, "More for ${jump.title}") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Every item closes the menu before doing its work.
                DropdownMenuItem(text = { Text("Copy link") }, onClick = {
                    menuOpen = false
                    clipboard.setText(AnnotatedString(jump.url))
                })
                DropdownMenuItem(text = { Text("Share") }, onClick = {
                    menuOpen = false
                    Links.share(context, "${jump.title} — ${jump.url}")
                })
                // One item is offered for each visibility except the current one, matched by id.
                // So the list is always every entry minus at most one.
                Visibility.entries.filter { it.id != jump.visibility }.forEach { visibility ->
                    DropdownMenuItem(
                        text = { Text("Make: ${visibility.label}") },
                        onClick = { menuOpen = false; onVisibility(visibility) },
                    )
                }
                // This item only opens the confirmation dialog below. The actual delete happens
                // there.
                DropdownMenuItem(text = { Text("Delete from web") }, onClick = {
                    menuOpen = false
                    confirmDelete = true
                })
            }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete from the web?") },
            text = { Text("This removes the shared page. Your logbook on this phone is untouched.") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}
