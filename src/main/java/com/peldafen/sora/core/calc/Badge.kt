package com.peldafen.sora.core.calc

/**
 * One achievement badge: a plain record with its display text and [group].
 */
data class Badge(
    val id: String,
    val title: String,
    val emoji: String,
    val description: String,
    val group: BadgeGroup,
)
