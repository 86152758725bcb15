/*
 * Builds the overflow-menu entries for a route detail view: Edit, Save Route and Delete route.
 * Each entry first closes the menu through menuOpen, then either sets a caller-owned dialog flag
 * or launches work on the given scope. Whether a saved route id l is present decides how Edit
 * behaves.
 */
package com.peldafen.sora.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldafen.sora.AppContainer
import com.peldafen.sora.core.plan.PlanSession
import com.peldafen.sora.core.plan.PlanState
import com.peldafen.sora.core.plan.RouteAnalysis
import com.peldafen.sora.core.plan.SavedRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The dialog and progress flags are MutableState values owned by the caller, so these items only
 * write them.
 */
@Composable
private fun ColumnScope.RouteDetailDropdownItems(
    l: Long?,
    planState: State<PlanState>,
    scope: CoroutineScope,
    session: PlanSession,
    savedRoute: State<SavedRoute>,
    container: AppContainer,
    onOpenPlanner: () -> Unit,
    analysis: RouteAnalysis?,
    routeTitle: String,
    menuOpen: MutableState<Boolean>,
    editDialogOpen: MutableState<Boolean>,
    unsavedWarningOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    savingInProgress: MutableState<Boolean>,
    deleteDialogOpen: MutableState<Boolean>,
) {
    if (l == null) {
        // No saved route id yet: editing goes through the edit dialog, once the plan is complete.
        DropdownMenuItem(
            text = { Text("Edit") },
            onClick = {
                setMenuOpen(menuOpen, false)
                setEditDialogOpen(editDialogOpen, true)
            },
            enabled = routePlanState(planState).complete,
        )
    } else {
        DropdownMenuItem(
            text = { Text("Edit") },
            onClick = {
                setMenuOpen(menuOpen, false)
                // Warn before replacing an unsaved planner draft that holds a real route.
                if (routePlanState(planState).dirty && routePlanState(planState).draft.anchors.size >= 2) {
                    // The warning is shown instead of opening the planner; a clean draft, or one
                    // with fewer than two anchors, goes straight to the planner.
                    setUnsavedWarningOpen(unsavedWarningOpen, true)
                } else {
                    // Hands over the saved id l, the snackbar host and the saved-route state;
                    // onOpenPlanner is passed along rather than called here.
                    editInPlanner(
                        l,
                        scope,
                        session,
                        onOpenPlanner,
                        snackbarHostState,
                        savedRoute,
                        container,
                    )
                }
            },
        )
    }
    DropdownMenuItem(
        text = { Text("Save Route") },
        onClick = {
            setMenuOpen(menuOpen, false)
            scope.launch {
                // The flag is raised before saveRoute and cleared after it, so it spans only that
                // call.
                savingInProgress.value = true
                // l may be null here, since Save depends on an analysis rather than on a saved id.
                container.planLibrary.saveRoute(l, session, routeTitle)
                savingInProgress.value = false
            }
        },
        enabled = analysis != null,
    )
    // Delete only opens the confirmation dialog and, like Save, needs a non-null analysis to be
    // enabled.
    DropdownMenuItem(
        text = { Text("Delete route") },
        onClick = {
            setMenuOpen(
                menuOpen,
                false,
            )
            setDeleteDialogOpen(deleteDialogOpen, true)
        },
        enabled = analysis != null,
    )
}
