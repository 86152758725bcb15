/*
 * Holds fixed composable lambdas for the account and sharing screen: titles, icons, labels, menu
 * items, dialog text and the contents of buttons. Each one is a val, set once when the object
 * initializes, so every reference returns the same lambda instance. Lambdas with a RowScope
 * receiver fit the RowScope content slot that Material3 buttons take. The ColumnScope lambda must
 * run inside a Column. The no-receiver lambdas fit plain composable slots. No state is shared, and
 * nothing needs a call order beyond running inside composition.
 */
package com.peldafen.sora.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldafen.sora.R

/** Static composable lambdas used by the Account screen. */
internal object ComposableSingletonsAccountScreen {
    val accountTitle: @Composable () -> Unit = {
        Text("Account & sharing")
    }

    /**
     * The "Back" string is the icon's content description, so screen readers announce it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "Refresh")
    }

    /**
     * Draws the intro paragraph, an 8 dp gap, then three separate Text lines, each prefixed with a
     * bullet in bodyMedium style.
     */
    val signInIntro: @Composable ColumnScope.() -> Unit = {
        Text("Sign in to share a jump as a link. Anyone you send it to can replay the trajectory in 2D or 3D and analyse altitude, speeds, freefall and canopy \u2014 no app needed.")
        Spacer(Modifier.height(8.dp))
        listOf(
            "Your logbook stays on this phone; only jumps you choose to share are uploaded.",
            "Shared jumps are \u201canyone with the link\u201d by default \u2014 not listed or searchable.",
            "Delete any shared jump, or your whole account, at any time."
        ).forEach { point ->
            Text("\u2022 $point", style = MaterialTheme.typography.bodyMedium)
        }
    }

    /**
     * The Google mark has a null content description, so accessibility relies on the text beside
     * it. The mark is 20 dp, with a 12 dp gap before the text.
     */
    val signInWithGoogleButton: @Composable RowScope.() -> Unit = {
        Image(painterResource(R.drawable.ic_google_g), null, Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text("Sign in with Google", fontWeight = FontWeight.Medium)
    }

    val shownNameLabel: @Composable () -> Unit = {
        Text("Name shown on shared jumps")
    }

    val profileNameLabel: @Composable () -> Unit = {
        Text("Profile name (optional)")
    }

    val saveProfileButton: @Composable RowScope.() -> Unit = {
        Text("Save profile")
    }

    val openPublicProfileButton: @Composable RowScope.() -> Unit = {
        Text("Open my public profile")
    }

    val signOutButton: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    /**
     * The theme's error color marks this as destructive, as it does for the other delete texts
     * below.
     */
    val deleteAccountButton: @Composable RowScope.() -> Unit = {
        Text("Delete my account and all shared jumps", color = MaterialTheme.colorScheme.error)
    }

    val deleteAccountTitle: @Composable () -> Unit = {
        Text("Delete your Sora account?")
    }

    val deleteAccountConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Delete account", color = MaterialTheme.colorScheme.error)
    }

    val deleteAccountCancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val openButton: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    /**
     * Menu item texts take no receiver, unlike the RowScope button contents.
     */
    val copyLinkMenuItem: @Composable () -> Unit = {
        Text("Copy link")
    }

    val shareLinkMenuItem: @Composable () -> Unit = {
        Text("Share link")
    }

    val deleteOnlineCopyMenuItem: @Composable () -> Unit = {
        Text("Delete online copy", color = MaterialTheme.colorScheme.error)
    }

    val deleteOnlineCopyTitle: @Composable () -> Unit = {
        Text("Delete the online copy?")
    }

    /**
     * Body text for the online-copy dialog. It states that only the link is removed and the local
     * logbook entry stays.
     */
    val deleteOnlineCopyText: @Composable () -> Unit = {
        Text("The link stops working. The jump stays in your logbook on this phone.")
    }

    val deleteOnlineCopyConfirmButton: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    /**
     * The non-destructive choice paired with the red Delete button above, so it keeps the default
     * text color.
     */
    val deleteOnlineCopyKeepButton: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }
}
