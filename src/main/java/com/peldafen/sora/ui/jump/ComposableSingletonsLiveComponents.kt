/*
 * Holds the label lambdas for four buttons, each created once in a singleton property so the same
 * instance is reused across compositions.
 */
package com.peldafen.sora.ui.jump

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

public object ComposableSingletonsLiveComponents {
  internal
      val underCanopyButton:
      @Composable
      RowScope.() -> Unit =
            @Composable {
      // An explicit Color.White overrides the content color the enclosing button would supply. The
      // landed and lock labels do the same, while keepTrackingButton inherits it.
      Text(text = "Under canopy", color = Color.White)
  }

  internal
      val landedButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "I've landed", color = Color.White)
  }

  internal
      val lockButton:
      @Composable
      RowScope.() -> Unit = @Composable {
       Text(
       text = "\uD83D\uDD12 Lock",
       color = Color.White,
                           )
                      }

  internal
      val keepTrackingButton:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "Keep tracking")
  }
}
