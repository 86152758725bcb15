package com.peldafen.sora.ui.log

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by JumpDetailScreen.
internal object ComposableSingletonsJumpDetailScreen {
    /**
     * These lambdas capture no state, so one shared instance serves every recomposition and the
     * content argument stays equal between passes. The string given to Icon is its content
     * description, which accessibility services read aloud.
     */
    internal val `lambda$_445392621`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    internal val `lambda$1813223557`: @Composable () -> Unit = {
        Icon(Icons.Filled.ViewInAr, "3D replay")
    }

    internal val `lambda$_760190098`: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, "Share jump")
    }

    internal val `lambda$1159968256`: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, "Delete jump")
    }

    /**
     * The RowScope receiver fits slots that lay their children out in a row, such as button
     * content. The plain lambdas fit slots that take no receiver.
     */
    internal val `lambda$89315749`: @Composable RowScope.() -> Unit = {
        Text("3D replay")
    }

    internal val `lambda$1371121959`: @Composable RowScope.() -> Unit = {
        Text("Export GPX")
    }

    internal val `lambda$465651038`: @Composable RowScope.() -> Unit = {
        Text("Export KML")
    }

    internal val `lambda$_942559713`: @Composable RowScope.() -> Unit = {
        Text("Save to Places")
    }

    internal val `lambda$_1297716393`: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    internal val `lambda$_1157907328`: @Composable RowScope.() -> Unit = {
        Text("Send link")
    }

    internal val `lambda$_845801121`: @Composable RowScope.() -> Unit = {
        Text("Update / change")
    }

    /**
     * The error colour sets this destructive action apart from the entries around it.
     */
    internal val `lambda$_1342219796`: @Composable RowScope.() -> Unit = {
        Text("Delete online copy", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$650961249`: @Composable () -> Unit = {
        Text("Jump #")
    }

    internal val `lambda$421433725`: @Composable () -> Unit = {
        Text("Drop zone")
    }

    internal val `lambda$_2001955212`: @Composable () -> Unit = {
        Text("Aircraft")
    }

    internal val `lambda$202115589`: @Composable () -> Unit = {
        Text("Notes, skills, instructor")
    }

    internal val `lambda$1954303837`: @Composable RowScope.() -> Unit = {
        Text("+ Add photos")
    }

    internal val `lambda$1218830715`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val `lambda$432832825`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The error colour marks this as the destructive choice, next to the neutral Keep option.
     */
    internal val `lambda$_710283306`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$_365455144`: @Composable RowScope.() -> Unit = {
        Text("Keep")
    }

    internal val `lambda$_2021561379`: @Composable () -> Unit = {
        Text("Delete the online copy?")
    }

    internal val `lambda$_1849147298`: @Composable () -> Unit = {
        Text("The link stops working for everyone. The jump stays in your logbook.")
    }

    internal val `lambda$_1002669131`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val `lambda$_657840969`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_2141533123`: @Composable () -> Unit = {
        Text("This removes the entry and its recorded track.")
    }

    internal val `lambda$131448828`: @Composable () -> Unit = {
        Text("Include climb")
    }
}
