package com.peldafen.sora.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance serves every use and recomposition always
 * receives the same reference.
 */
internal object ComposableSingletonsGnssAndPicture {

    val `lambda$_1548837882`: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "Close")
        }

    /**
     * RowScope receiver fits the content slot of Material 3 buttons.
     */
    val `lambda$_2052427450`: @Composable RowScope.() -> Unit = {
            Text("To GPS")
        }

    val `lambda$1712999357`: @Composable RowScope.() -> Unit = {
            Text("To terrain map")
        }

    val `lambda$_46360514`: @Composable RowScope.() -> Unit = {
            Text("Known altitude\u2026")
        }

    val `lambda$1101602220`: @Composable RowScope.() -> Unit = {
            Text("Auto")
        }

    /**
     * Same Close icon as above, but announced as "Cancel" by screen readers.
     */
    val `lambda$_1409391116`: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "Cancel")
        }

    val `lambda$1902614206`: @Composable RowScope.() -> Unit = {
            Text("Save")
        }
}
