/*
 * Draws the route detail screen's top bar: a title, a back button, a map button, and an overflow
 * menu whose items come from routeDetailMenuContent. The bar keeps no state of its own; every
 * flag, the saved route, the placemark and the session are held by the caller and passed down. The
 * overflow button and the menu's dismissal both act on the one shared menuOpen flag.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.places.PlacemarkEntity
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.SavedRoute
import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental; without it the call does
 * not compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun routeDetailTopBar(
    title: String,
    onBack: () -> Unit,
    onPick: (Long?)->Unit,
    id: Long?,
    analysis: RouteAnalysis?,
    menuOpen: MutableState<Boolean>,
    saved: State<SavedRoute?>,
    scope: CoroutineScope,
    session: PlanSession,
    placemark: State<PlacemarkEntity?>,
    container: AppContainer,
    onOpenMap: () -> Unit,
    renaming: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    longState: MutableState<Long?>,
    intState: MutableState<Int?>,
) {
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        actions = {
            Box {
                // The map button stays disabled while analysis is null, so onPick runs only once
                // an analysis exists; id may still be null when it does.
                IconButton({ onPick(id) }, enabled = analysis != null) { Icon(Icons.Filled.Map, null) }
                // This button only sets the flag to true; the menu appears because DropdownMenu
                // below reads that same flag.
                IconButton({ menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, null) }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // The last argument, this, is the DropdownMenu's ColumnScope, so the menu
                    // content can lay out its items inside the menu column; menuOpen is handed on
                    // as well.
                    routeDetailMenuContent(
                        id,
                        saved,
                        scope,
                        session,
                        placemark,
                        container,
                        onOpenMap,
                        analysis,
                        title,
                        menuOpen,
                        renaming,
                        confirmDelete,
                        snackbar,
                        longState,
                        intState,
                        this
                    )
                }
            }
        },
    )
}
