/*
 * Holds fixed text for an image sheet's buttons as composable lambdas. Each lambda is built once,
 * when the object first loads, and is then reused as the content of a row-scoped button. Callers
 * only read the fields.
 */
package com.peldafen.sora.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsActivityImageSheet {
    /**
     * The integer key identifies this lambda's group. It must stay
     * unique. False is passed as the tracked flag.
     */
    internal val chooseAnotherPhotoButton = composableLambdaInstance(
        -1847965371,
        false,
        @Composable { _: RowScope ->
            Text(text = "Choose another photo")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Same pattern with its own key. Only this label is drawn bold, so it stands out among the
     * three.
     */
    internal val shareImageButton = composableLambdaInstance(
        828585303,
        false,
        @Composable { _: RowScope ->
            Text(text = "Share image", fontWeight = FontWeight.Bold)
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * It ignores its RowScope argument, like the others.
     */
    internal val saveToGalleryButton = composableLambdaInstance(
        1790858804,
        false,
        @Composable { _: RowScope ->
            Text(text = "Save to gallery")
        },
    ) as @Composable RowScope.() -> Unit
}
