/*
 * Holds one activity's text, route points and two stat lists, plus optional profile values and
 * URL, which default to empty and null.
 */
package com.peldafen.sora.core.share

data class ActivityCard(
    val title: String,
    val subtitle: String,
    val emoji: String,
    val route: List<RoutePoint>,
    val big: List<ActivityStat>,
    val small: List<ActivityStat>,
    val profile: List<Double> = emptyList(),
    val url: String? = null,
)
