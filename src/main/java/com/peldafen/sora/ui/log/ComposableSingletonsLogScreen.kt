/*
 * Holds fixed composable lambdas as object fields, so each is built once and the same instance is
 * reused on every recomposition instead of a new lambda each call.
 */
package com.peldafen.sora.ui.log

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.peldafen.sora.ui.components.EmptyState

// Shared, state-free composable contents used by the log screen's buttons, list and FAB.
object ComposableSingletonsLogScreen {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can
     * only be invoked inside a Row-like scope.
     */
    internal val importFlySightLambda: @Composable RowScope.() -> Unit = {
        Text("Import FlySight")
    }

    internal val reviewLambda: @Composable RowScope.() -> Unit = {
        Text("Review")
    }

    internal val allLambda: @Composable () -> Unit = {
        Text("All")
    }

    /**
     * The LazyItemScope receiver means this can only be emitted from inside a lazy list item
     * block.
     */
    internal val emptyStateLambda: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "No jumps yet",
            "Tap JUMP before boarding \u2014 Sora fills in the log for you. Or add a jump by hand with +. Logging is free and unlimited."
        )
    }

    internal val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val compareLambda: @Composable RowScope.() -> Unit = {
        Text("Compare")
    }

    /**
     * A null contentDescription gives the icon no spoken label of its own.
     */
    internal val addIconLambda: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    internal val addJumpLambda: @Composable () -> Unit = {
        Text("Add jump")
    }
}
