package com.peldafen.sora.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * These lambdas capture no state, so each is one shared instance reused across compositions.
 */
object ComposableSingletonsLiveShareUi {
    internal val shareAgainIcon = composableLambdaInstance(
        951018832,
        false,
        @Composable {
            // Icon-only content has no visible text, so the description is what screen readers
            // announce for this action.
            Icon(Icons.Filled.Share, contentDescription = "Share the live link again")
        },
    ) as @Composable () -> Unit

    // A plain composable lambda: the runtime's composableLambdaInstance is no RowScope lambda
    // (Function3), so casting it to one failed when this object loaded.
    internal val stopButton: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Stop")
    }
}
