/*
 * Holds fixed composable lambdas for the settings screen: a back-arrow icon, button labels, and
 * the title, message and button texts of the delete-all and restore-backup dialogs. Each one is a
 * val built once, when the object is first used. Callers therefore pass the same lambda instance
 * on every recomposition instead of creating a new one. Lambdas with a RowScope receiver suit
 * content slots that place their children in a row. The plain ones suit title and text slots.
 */
package com.peldafen.sora.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the settings section. */
internal object ComposableSingletonsSettingsSection {
  /**
   * The content description gives screen readers a label for this icon, which otherwise has no
   * text.
   */
  internal val backIcon: @Composable () -> Unit =
    {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back"
      )
    }

  internal val resetLearnedCanopyButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Reset learned canopy (new canopy?)"
      )
    }

  internal val moveUpButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "↑"
      )
    }

  internal val moveDownButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "↓"
      )
    }

  internal val getBRouterPlayButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Get BRouter (Play)"
      )
    }

  internal val getBRouterFDroidButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "F-Droid"
      )
    }

  internal val exportLogbookButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Export logbook (CSV)"
      )
    }

  internal val importJumpsButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Import jumps (CSV from Sora or another logbook)"
      )
    }

  internal val backUpEverythingButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Back up everything"
      )
    }

  internal val restoreFromBackupButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Restore from backup"
      )
    }

  /**
   * Drawn in the error color of the current MaterialTheme. The color is read during composition,
   * so the label follows whichever color scheme is active.
   */
  internal val deleteAllDataButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Delete all my data",
        color = MaterialTheme.colorScheme.error
      )
    }

  internal val deleteAllDataTitle: @Composable () -> Unit =
    {
      Text(
        text = "Delete everything?"
      )
    }

  internal val deleteAllDataText: @Composable () -> Unit =
    {
      Text(
        text = "All jumps, tracks, places, drop zones, rigs and settings will be permanently deleted from this phone. Make a backup first if you might want them back."
      )
    }

  /**
   * Uses the same error color as deleteAllDataButton, so both delete actions look alike.
   */
  internal val deleteAllDataConfirmButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Delete everything",
        color = MaterialTheme.colorScheme.error
      )
    }

  /**
   * Has the same "Cancel" text as restoreBackupCancelButton but is a separate lambda, so each
   * dialog has its own instance.
   */
  internal val deleteAllDataCancelButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Cancel"
      )
    }

  internal val restoreBackupTitle: @Composable () -> Unit =
    {
      Text(
        text = "Restore backup?"
      )
    }

  internal val restoreBackupText: @Composable () -> Unit =
    {
      Text(
        text = "This replaces all current data with the backup and restarts Sora."
      )
    }

  internal val restoreBackupConfirmButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Restore"
      )
    }

  internal val restoreBackupCancelButton: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Cancel"
      )
    }
}
