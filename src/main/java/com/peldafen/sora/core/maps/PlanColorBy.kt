package com.peldafen.sora.core.maps

/** What the plan line is coloured by. */
enum class PlanColorBy(val label: String) {
    GRADE("Steepness"), SURFACE("Surface"), WAYTYPE("Way type"), SAC("Difficulty");

    companion object {
        /**
         * The match is on the enum constant name, not the label. A null or unknown name falls back
         * to GRADE.
         */
        fun of(name: String?): PlanColorBy = entries.firstOrNull { it.name == name } ?: GRADE
    }
}
