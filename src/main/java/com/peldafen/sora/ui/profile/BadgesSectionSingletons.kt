/*
 * Holds composable text labels as lambdas built once when the object initializes, so every caller
 * reuses the same instance.
 */
package com.peldafen.sora.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BadgesSectionSingletons {
    val allLabel: @Composable () -> Unit = { Text("All") }
    /**
     * The RowScope receiver fits row-based content slots such as Material3 button content.
     */
    val openTheJumpLabel: @Composable RowScope.() -> Unit = { Text("Open the jump") }
    val closeLabel1: @Composable RowScope.() -> Unit = { Text("Close") }
    /**
     * A separate lambda instance from closeLabel1, though both render the same text.
     */
    val closeLabel2: @Composable RowScope.() -> Unit = { Text("Close") }
    val seeAllBadgesLabel: @Composable RowScope.() -> Unit = { Text("See all badges") }
    val niceLabel: @Composable RowScope.() -> Unit = { Text("Nice!") }
}
