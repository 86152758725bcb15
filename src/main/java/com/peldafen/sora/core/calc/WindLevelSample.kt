package com.peldafen.sora.core.calc

/**
 * One upper-wind level at the launch location, with its height above the launch
 * site's ground level (AGL) and above mean sea level (MSL), the wind there, an
 * optional temperature and the name of the [source] it came from.
 */
data class WindLevelSample(
  val heightAglM: Double,
  val heightMslM: Double,
  val wind: WindVector,
  val temperatureC: Double?,
  val source: String,
)
