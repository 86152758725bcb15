package com.peldafen.sora.ui.jump

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

public object ComposableSingletonsLiveComponents {
  internal
      val lambda_1689401394:
      @Composable
      RowScope.() -> Unit =
            @Composable {
      // Color.White ignores the theme, so whatever lies behind this label must stay dark enough to
      // read it.
      Text(text = "Under canopy", color = Color.White)
  }

  internal
      val lambda_762727987:
      @Composable
      RowScope.() -> Unit = @Composable {
      Text(text = "I've landed", color = Color.White)
  }

  internal
      val lambda_128186207:
      @Composable
      RowScope.() -> Unit = @Composable {
       Text(
       text = "\uD83D\uDD12 Lock",
       color = Color.White,
                           )
                      }

  internal
      val lambda_1231922907:
      @Composable
      RowScope.() -> Unit = @Composable {
      // No color is set here, so this label follows the surrounding content color instead of
      // white.
      Text(text = "Keep tracking")
  }
}
