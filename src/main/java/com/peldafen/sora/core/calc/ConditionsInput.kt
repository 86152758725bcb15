package com.peldafen.sora.core.calc

/**
 * A null field means the value is unknown.
 */
data class ConditionsInput(
    val windKt: Double?,
    val gustKt: Double?,
    /** Ceiling AGL in feet, or null when unknown. */
    val ceilingFtAgl: Int?,
    val visibilityKm: Double?,
    val weatherCode: Int?,
    /** Precipitation probability in percent. */
    val precipitationProbability: Int?,
    /** Station reporting convective cloud, else null. */
    val convectiveCloudStation: String? = null,
)
