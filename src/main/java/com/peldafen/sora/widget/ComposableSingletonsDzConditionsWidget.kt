/*
 * Holds one shared Glance header-row lambda that draws a 28 dp logo, an 8 dp gap and the bold
 * "Sora" label in a fixed ARGB color.
 */
package com.peldafen.sora.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.peldafen.sora.R

/**
 * Being a Kotlin object, the lambda is built once and the same instance is reused wherever it is
 * referenced.
 */
internal object ComposableSingletonsDzConditionsWidget {
    /**
     * Must be called inside a Glance Row, since it extends RowScope. The image's content
     * description repeats the label for screen readers.
     */
    val soraHeaderRow: @Composable (RowScope.() -> Unit) = { ->
        Image(provider = ImageProvider(R.drawable.sora_logo), contentDescription = "Sora", modifier = GlanceModifier.size(28.dp))
        Spacer(modifier = GlanceModifier.width(8.dp))
        Text(text = "Sora", style = TextStyle(color = ColorProvider(Color(0xFFFF8A00)), fontWeight = FontWeight.Bold))
    }
}
