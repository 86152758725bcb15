/*
 * Supplies the fixed labels of a share sheet as composable lambdas, each built once when the
 * object loads. Two take no receiver and fit plain content slots. The other two take a RowScope
 * and fit button content. Each lambda draws a single Text.
 */
package com.peldafen.sora.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * These are stateless shared lambdas. Each key must not collide with
 * another key.
 */
object ComposableSingletonsShareJumpSheet {
    internal val linkAndReplayLabel =
        composableLambdaInstance(-1213672623, false, @Composable {
            Text(text = "Link & 3D replay")
        }) as @Composable () -> Unit

    internal val photoAndStoryImageLabel =
        composableLambdaInstance(
            448530312,
            false,
            @Composable {
                Text(text = "Photo & story image")
            },
        ) as @Composable () -> Unit

    /**
     * Row-scoped, unlike the two labels above, so it can serve as a button's content.
     */
    internal val shareImageOnlyButton =
        composableLambdaInstance(
            -1428773012,
            false,
            @Composable { _: RowScope ->
                Text(text = "Share image only (no upload)")
            },
        ) as @Composable RowScope.() -> Unit

    /**
     * Also row-scoped, and its RowScope argument goes unused.
     */
    internal val copyLinkButton =
        composableLambdaInstance(
            -2131708050,
            false,
            @Composable { _: RowScope ->
                Text(text = "Copy link")
            },
        ) as @Composable RowScope.() -> Unit
}
