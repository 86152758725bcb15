package com.peldafen.sora.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the settings section. */
internal object `ComposableSingletons$SettingsSectionKt` {
  /**
   * None of these lambdas captures state, so each one is a single shared instance. AutoMirrored
   * flips the arrow in right-to-left layouts, and "Back" is what accessibility services read,
   * since the icon has no visible label.
   */
  internal val `lambda$1895652784`: @Composable () -> Unit =
    {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back"
      )
    }

  /**
   * The RowScope receiver fits content slots typed RowScope.() -> Unit, as Material 3 buttons use.
   * The plain () -> Unit lambdas fit slots with no receiver, such as dialog titles and bodies.
   */
  internal val `lambda$677040870`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Reset learned canopy (new canopy?)"
      )
    }

  internal val `lambda$_256762440`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "↑"
      )
    }

  internal val `lambda$1796216865`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "↓"
      )
    }

  internal val `lambda$51114933`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Get BRouter (Play)"
      )
    }

  internal val `lambda$919693100`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "F-Droid"
      )
    }

  internal val `lambda$_2049275791`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Export logbook (CSV)"
      )
    }

  internal val `lambda$814581608`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Import jumps (CSV from Sora or another logbook)"
      )
    }

  internal val `lambda$1720685082`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Back up everything"
      )
    }

  internal val `lambda$813608785`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Restore from backup"
      )
    }

  /**
   * The error colour is read from MaterialTheme on each composition, so it follows the active
   * theme.
   */
  internal val `lambda$_1262352572`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Delete all my data",
        color = MaterialTheme.colorScheme.error
      )
    }

  internal val `lambda$465501414`: @Composable () -> Unit =
    {
      Text(
        text = "Delete everything?"
      )
    }

  /**
   * This wording lists every kind of data the delete removes.
   */
  internal val `lambda$193065127`: @Composable () -> Unit =
    {
      Text(
        text = "All jumps, tracks, places, drop zones, rigs and settings will be permanently deleted from this phone. Make a backup first if you might want them back."
      )
    }

  internal val `lambda$696518175`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Delete everything",
        color = MaterialTheme.colorScheme.error
      )
    }

  internal val `lambda$151645601`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Cancel"
      )
    }

  internal val `lambda$393021539`: @Composable () -> Unit =
    {
      Text(
        text = "Restore backup?"
      )
    }

  internal val `lambda$656718564`: @Composable () -> Unit =
    {
      Text(
        text = "This replaces all current data with the backup and restarts Sora."
      )
    }

  internal val `lambda$2003335772`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Restore"
      )
    }

  internal val `lambda$_1764237474`: @Composable (RowScope.() -> Unit) =
    {
      Text(
        text = "Cancel"
      )
    }
}
