package com.peldafen.sora.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The system-registered widget receiver (hooks the widget into AppWidgetManager). */
class DzConditionsWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The receiver forwards every system widget update to this GlanceAppWidget instance.
     */
    override val glanceAppWidget: GlanceAppWidget = DzConditionsWidget()
}
