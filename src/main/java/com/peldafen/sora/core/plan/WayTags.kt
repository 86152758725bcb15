/*
 * Turns OSM tag maps and percentage gradients into TagClass buckets, each with a key, label and
 * colour, for way type, surface, SAC difficulty, signed gradient and unsigned steepness. Each
 * category has fixed TagClass values and a list holding them. The tag classifiers return a
 * TagClass directly, while the gradient classifiers return an index that callers must apply to
 * GRADES or STEEPNESS respectively. Null or unmatched input falls back to an unknown or "none"
 * class rather than null. UNKNOWN_WAY and UNKNOWN_SURFACE share the key "unknown", so keys are
 * distinct only within one category.
 */
package com.peldafen.sora.core.plan

import kotlin.math.abs

/**
 * Classifications of OSM way tags and gradients, each reduced to a [TagClass] whose
 * [TagClass.key] identifies the class.
 */
object WayTags {

    // --- Way type --------------------------------------------------------------------------

    val MAJOR = TagClass("major", "Main road", "#E53935")
    val MINOR = TagClass("minor", "Minor road", "#FB8C00")
    val TRACK = TagClass("track", "Track", "#8D6E63")
    val PATH = TagClass("path", "Path / trail", "#43A047")
    val FOOTWAY = TagClass("footway", "Footway", "#26A69A")
    val CYCLEWAY = TagClass("cycleway", "Cycleway", "#1E88E5")
    val STEPS = TagClass("steps", "Steps", "#6D4C41")
    val VIA_FERRATA = TagClass("via_ferrata", "Via ferrata", "#212121")
    val FERRY = TagClass("ferry", "Ferry", "#0288D1")
    val OFF_PATH = TagClass("offpath", "Off path", "#AB47BC")
    val DRAWN = TagClass("drawn", "Drawn (straight)", "#78909C")
    val UNKNOWN_WAY = TagClass("unknown", "Unknown", "#B0BEC5")

    /**
     * Holds all twelve way classes, grouped roads, track, paths and special ways, then ferry and
     * the fallback classes.
     */
    val WAY_TYPES = listOf(
        MAJOR, MINOR,
        TRACK,
        PATH, FOOTWAY, CYCLEWAY, STEPS, VIA_FERRATA,
        FERRY,
        OFF_PATH, DRAWN, UNKNOWN_WAY,
    )

    /**
     * Classify a way. Order matters: off-path beats every OSM tag, and the straight engine
     * gets its own class instead of sharing the unknown bucket.
     */
    fun wayType(tags: Map<String, String?>?, offPath: Boolean, engine: Engine): TagClass {
        // The checks run before tags are read, so an off-path way is OFF_PATH even when the engine
        // is STRAIGHT or the tags name a highway.
        if (offPath) return OFF_PATH
        if (engine == Engine.STRAIGHT) return DRAWN
        if (tags == null) return UNKNOWN_WAY

        // The ferry route is checked before highway, so a way tagged both route=ferry and
        // highway=primary is FERRY, not MAJOR.
        if (tags["route"] == "ferry") return FERRY

        // A missing highway tag gives null here, which, like any unlisted value, falls through the
        // when to UNKNOWN_WAY.
        when (tags["highway"]) {
            "motorway", "motorway_link",
            "trunk", "trunk_link",
            "primary", "primary_link",
            "secondary", "secondary_link",
            -> return MAJOR

            "tertiary", "tertiary_link",
            "residential", "living_street",
            "unclassified", "service",
            "road", "busway",
            -> return MINOR

            "track" -> return TRACK
            "path", "bridleway" -> return PATH
            "footway", "pedestrian", "platform", "corridor" -> return FOOTWAY
            "cycleway" -> return CYCLEWAY
            "steps" -> return STEPS
            "via_ferrata" -> return VIA_FERRATA
        }
        return UNKNOWN_WAY
    }

    // --- Surface ---------------------------------------------------------------------------

    val PAVED = TagClass("paved", "Paved", "#546E7A")
    val GRAVEL = TagClass("gravel", "Gravel / compacted", "#BCAAA4")
    val DIRT = TagClass("dirt", "Dirt / ground", "#8D6E63")
    val GRASS = TagClass("grass", "Grass", "#7CB342")
    val ROCK = TagClass("rock", "Rock / stone", "#757575")
    val SAND = TagClass("sand", "Sand", "#FDD835")
    val SNOW = TagClass("snow", "Snow / ice", "#90CAF9")
    val UNKNOWN_SURFACE = TagClass("unknown", "Unknown", "#CFD8DC")

    val SURFACES = listOf(
        PAVED, GRAVEL, DIRT, GRASS, ROCK, SAND, SNOW, UNKNOWN_SURFACE,
    )

    /**
     * `surface`, falling back to `tracktype` and then to major `highway` classes, which are
     * taken as paved. A way with none of these is reported as unknown.
     */
    fun surface(tags: Map<String, String?>?, offPath: Boolean): TagClass {
        // An off-path way gets no surface class even when it carries tags.
        if (offPath || tags == null) return UNKNOWN_SURFACE

        // Only the first entry of a semicolon list counts, so "gravel;asphalt" gives GRAVEL. An
        // unrecognised value returns nothing here and falls through to the tracktype check.
        val explicit = tags["surface"]?.substringBefore(';')
        explicit?.let {
            when (it) {
                "asphalt", "paved", "concrete", "concrete:plates", "concrete:lanes",
                "paving_stones", "sett", "cobblestone", "unhewn_cobblestone",
                "bricks", "wood", "metal", "tartan", "rubber", "chipseal",
                -> return PAVED

                "gravel", "fine_gravel", "pebblestone", "compacted", "shells",
                "grass_paver",
                -> return GRAVEL

                "dirt", "earth", "ground", "soil", "mud", "unpaved", "woodchips",
                -> return DIRT

                "grass" -> return GRASS
                "rock", "bare_rock", "stone", "scree" -> return ROCK
                "sand" -> return SAND
                "snow", "ice" -> return SNOW
            }
        }

        // grade1 is PAVED, grade2 GRAVEL and grade3 to grade5 DIRT; any other tracktype value
        // falls through to the highway check.
        tags["tracktype"]?.let {
            when (it) {
                "grade1" -> return PAVED
                "grade2" -> return GRAVEL
                "grade3", "grade4", "grade5" -> return DIRT
            }
        }

        // tertiary counts as paved here although wayType puts it in MINOR; other minor roads such
        // as residential with no surface or tracktype end as UNKNOWN_SURFACE.
        if (tags["highway"]?.let {
                it == "motorway" || it == "motorway_link" || it == "trunk" ||
                    it == "trunk_link" || it == "primary" || it == "primary_link" ||
                    it == "secondary" || it == "secondary_link" ||
                    it == "tertiary" || it == "tertiary_link"
            } == true
        ) return PAVED

        return UNKNOWN_SURFACE
    }

    // --- Hiking difficulty (SAC) -----------------------------------------------------------

    val SAC: List<TagClass> = listOf(
        TagClass("T1", "T1 Hiking", "#FDD835"),
        TagClass("T2", "T2 Mountain hiking", "#E53935"),
        TagClass("T3", "T3 Demanding mountain hiking", "#B71C1C"),
        TagClass("T4", "T4 Alpine hiking", "#1E88E5"),
        TagClass("T5", "T5 Demanding alpine hiking", "#0D47A1"),
        TagClass("T6", "T6 Difficult alpine hiking", "#212121"),
    )

    /** Ways without a recognised `sac_scale`. */
    val SAC_NONE = TagClass("none", "Not rated", "#CFD8DC")

    /**
     * SAC_NONE comes last, after T1 to T6.
     */
    val SAC_ALL = SAC + SAC_NONE

    // OSM sac_scale values, index-aligned with SAC.
    private val SAC_VALUES = listOf(
        "hiking",
        "mountain_hiking",
        "demanding_mountain_hiking",
        "alpine_hiking",
        "demanding_alpine_hiking",
        "difficult_alpine_hiking",
    )

    fun sac(tags: Map<String, String?>?): TagClass {
        val value = tags?.get("sac_scale") ?: return SAC_NONE
        // The match is exact, so "T2" or a misspelt value gives -1 and SAC_NONE. The lookup relies
        // on SAC_VALUES and SAC having the same order and length.
        val index = SAC_VALUES.indexOf(value)
        return if (index >= 0) SAC[index] else SAC_NONE
    }

    // --- Gradients -------------------------------------------------------------------------

    /** Signed gradient, so climbs and descents get different classes. */
    val GRADES: List<TagClass> = listOf(
        TagClass("d25", "Steeper than −25 %", "#1A237E"),
        TagClass("d15", "−25 … −15 %", "#3949AB"),
        TagClass("d8", "−15 … −8 %", "#5C6BC0"),
        TagClass("d3", "−8 … −3 %", "#9FA8DA"),
        TagClass("flat", "Flat (±3 %)", "#66BB6A"),
        TagClass("u3", "3 … 8 %", "#CDDC39"),
        TagClass("u8", "8 … 15 %", "#FFC107"),
        TagClass("u15", "15 … 25 %", "#FF5722"),
        TagClass("u25", "Steeper than 25 %", "#9C27B0"),
    )

    /**
     * Returns an index into GRADES. Descent bounds are inclusive and climb bounds exclusive: -3.0
     * gives 3 (d3), 2.9 gives 4 (flat), 3.0 gives 5 (u3), and -25.0 and 25.0 give 0 and 8. NaN
     * fails every comparison and gives 8.
     */
    fun gradeClass(pct: Double): Int = when {
        pct <= -25.0 -> 0
        pct <= -15.0 -> 1
        pct <= -8.0 -> 2
        pct <= -3.0 -> 3
        pct < 3.0 -> 4
        pct < 8.0 -> 5
        pct < 15.0 -> 6
        pct < 25.0 -> 7
        else -> 8
    }

    // --- Steepness -------------------------------------------------------------------------

    /** Unsigned, so climb and descent fall into the same class. */
    val STEEPNESS: List<TagClass> = listOf(
        TagClass("s0", "Flat < 3 %", "#43A047"),
        TagClass("s3", "3 … 8 %", "#C0CA33"),
        TagClass("s8", "8 … 15 %", "#FFB300"),
        TagClass("s15", "15 … 25 %", "#F4511E"),
        TagClass("s25", "> 25 %", "#8E24AA"),
    )

    /**
     * Returns an index into STEEPNESS. Because of abs, -10.0 and 10.0 both give 2. Each bound is
     * exclusive, so 3.0 gives 1 and 25.0 gives 4; NaN also gives 4.
     */
    fun steepnessClass(pct: Double): Int {
        val p = abs(pct)
        return when {
            p < 3.0 -> 0
            p < 8.0 -> 1
            p < 15.0 -> 2
            p < 25.0 -> 3
            else -> 4
        }
    }
}
