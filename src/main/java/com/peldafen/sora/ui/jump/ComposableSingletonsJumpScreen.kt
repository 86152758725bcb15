/*
 * Supplies the fixed text content for the jump screen's buttons and one off-field landing card,
 * each as a composable lambda stored in a property of a singleton object. Because the object is
 * initialised once, every read returns the same lambda instance, so passing it as slot content
 * adds no new allocation on recomposition.
 */
package com.peldafen.sora.ui.jump

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

public object ComposableSingletonsJumpScreen {
  internal
      /**
       * The RowScope receiver matches the content slot of Material 3 buttons, so each RowScope
       * lambda here can be passed straight in as a button's content.
       */
      val allowBackgroundButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Allow Sora to run in the background")
  }


  internal
      /**
       * ColumnScope matches a Material 3 Card's content slot; the inner Column with 16.dp padding
       * on every side stacks the titleLarge heading above the message.
       */
      val offFieldLandingCard:
      @Composable
      ColumnScope.() -> Unit = @Composable {
      Column(modifier = Modifier.padding(16.dp)) {
          Text(
              text = "Off-field landing",
              style = MaterialTheme.typography.titleLarge,
          )
          Text(
              text =
                  "You landed away from the landing area. Let the DZ know and walk back carefully.",
          )
      }
  }

  internal
      val allowLocationButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Allow location")
  }

  internal
      /**
       * Only this label and the help label use titleLarge, which makes them larger than the other
       * button labels; those keep the inherited text style.
       */
      val imOkButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(
          text = "\u2713 I'M OK",
          style = MaterialTheme.typography.titleLarge,
      )
  }

  internal
      val setUpDropZoneButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Set up drop zone")
  }

  internal
      val doneButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Done")
  }

  internal
      val helpButton:
      @Composable
      RowScope.() -> Unit = @Composable {
       Text(
       text = "\uD83C\uDD98 HELP",
      style = MaterialTheme.typography.titleLarge,
                          )
                     }

  internal
      val openInAnotherMapsAppButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Open in another maps app")
  }

  internal
      val shareJumpButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Share this jump")
  }

  internal
      val callEmergencyButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      // The number 112 is part of the fixed label string, and nothing here substitutes a regional
      // number.
      Text(text = "Call emergency services (112)")
  }

  internal
      val shareMyLocationButton:
      @Composable
      RowScope.() -> Unit = @Composable {
       Text(
       text = "\uD83D\uDCCD Share my location",
                            )
                        }

  internal
      val saveLaterButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Save later (keep as draft)")
  }
}
