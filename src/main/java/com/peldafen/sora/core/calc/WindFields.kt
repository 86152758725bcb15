package com.peldafen.sora.core.calc

/**
 * Factories for wind fields: functions from altitude above the launch site
 * (AGL, metres) to a [WindVector].
 */
object WindFields {

  /** No wind at any altitude. */
  val CALM: (Double) -> WindVector = { WindVector.CALM }

  /**
   * Wind sampled from upper-wind levels via [UpperWindsCalculator.windAt]. When
   * that yields no wind, the last level's wind is used. An empty list gives [CALM].
   */
  fun fromSamples(samples: List<WindLevelSample>): (Double) -> WindVector {
    // Returning early keeps samples.last() below from throwing on an empty list.
    if (samples.isEmpty()) return CALM
    // Where windAt yields null, the last level's wind applies.
    return { altAglM ->
      UpperWindsCalculator.windAt(samples, altAglM) ?: samples.last().wind
    }
  }

  /** Constant analytic field, same at every altitude. */
  fun uniform(wind: WindVector): (Double) -> WindVector = { wind }
}
