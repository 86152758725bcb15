/*
 * Holds the profile screen's fixed UI pieces (title, icons, menu and chip labels, list
 * placeholders and button contents) as composable lambdas in vals of a singleton object. Each
 * lambda is created once, so every use passes the same instance rather than building a new one.
 * The receiver type decides where a piece fits: plain lambdas for generic slots, LazyItemScope for
 * lazy list items and RowScope for row-shaped content such as button bodies.
 */
package com.peldafen.sora.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsProfileScreen {
    internal val profileTitle: @Composable () -> Unit = @Composable {
        Text(text = "Profile")
    }

    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    internal val changePhotoIcon: @Composable () -> Unit = @Composable {
        // Padding comes before size, so the 18dp glyph sits inside 6dp on each side, a 30dp
        // footprint in all; the primary tint is read from the current theme each time it composes.
        Icon(
            modifier = Modifier
                .padding(6.dp)
                .size(18.dp),
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = "Change profile photo",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val choosePhotoMenuItem: @Composable () -> Unit = @Composable {
        Text(text = "Choose a photo")
    }

    internal val removePhotoMenuItem: @Composable () -> Unit = @Composable {
        Text(text = "Remove photo")
    }

    internal val sideViewChip: @Composable () -> Unit = @Composable {
        Text(text = "Side")
    }

    internal val topViewChip: @Composable () -> Unit = @Composable {
        Text(text = "Top")
    }

    /**
     * No progress value is passed, so the bar is indeterminate and spans the full item width.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

    internal val noJumpsItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // The muted onSurfaceVariant colour sets this empty-state message apart from regular
        // content.
        Text(
            text = "No recorded jumps yet. Tap JUMP before boarding and Sora records your trajectory automatically — it works without internet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val signInToJoinButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Sign in to join")
    }

    internal val seeRankingsButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "See rankings")
    }

    internal val seeAllRankingsButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "See all rankings")
        // The null description marks the arrow as decorative for accessibility, since the text
        // beside it already names the action.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null
        )
    }
}
