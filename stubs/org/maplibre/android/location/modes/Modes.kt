// Stand-in for MapLibre Android's location modes (org.maplibre.android.location.modes), with the
// library's constant values.
package org.maplibre.android.location.modes

object RenderMode {
    const val COMPASS = 0x00000004
    const val GPS = 0x00000008
    const val NORMAL = 0x00000012
}

object CameraMode {
    const val NONE = 0x00000008
    const val NONE_COMPASS = 0x00000010
    const val NONE_GPS = 0x00000016
    const val TRACKING = 0x00000018
    const val TRACKING_COMPASS = 0x00000020
    const val TRACKING_GPS = 0x00000022
    const val TRACKING_GPS_NORTH = 0x00000024
}
