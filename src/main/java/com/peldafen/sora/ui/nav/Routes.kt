/*
 * Defines navigation route strings: each pattern with {…} placeholders is for registering a
 * destination, and its paired function fills those placeholders to build a concrete route to
 * navigate to. A pattern and its builder must change together, or built routes stop matching the
 * registered pattern.
 */
package com.peldafen.sora.ui.nav

object Routes {
    const val TODAY = "today"
    const val TRACKS = "tracks"
    const val JUMP = "jump"
    const val PROFILE = "profile"
    /** Map surface with `layer` and `edit` query args. */
    const val MAP = "map?layer={layer}&edit={edit}"
    /**
     * With the defaults this yields "map?layer=&edit=false": the layer is passed empty rather than
     * left out.
     */
    fun map(layer: String = "", edit: Boolean = false): String =
        "map?layer=$layer&edit=$edit"
    const val RANKINGS = "rankings"

    // Pushed (non-tab) destinations
    const val COMPASS = "compass"
    const val LOG = "log"
    const val DROP_ZONES = "dropzones"
    const val RIG_DETAIL = "rig/{id}"
    fun rigDetail(id: Long) = "rig/$id"
    const val PLACE_DETAIL = "place/{id}"
    fun placeDetail(id: Long) = "place/$id"
    const val JUMP_DETAIL = "jump/{id}?share={share}"   // opens a jump, optionally in share mode
    fun jumpDetail(id: Long, share: Boolean = false) = "jump/$id?share=$share"
    const val ABOUT = "about"
    const val COMPARE = "compare/{ids}"
    /**
     * Ids are comma-joined, so listOf(3, 7) gives "compare/3,7".
     */
    fun compare(ids: List<Long>) = "compare/${ids.joinToString(",")}"
    const val ACCOUNT = "account"
    const val GEAR = "gear"
    const val PLAN = "plan?id={id}"    // optional preselected id (-1 = none)
    /**
     * A null id is sent as -1, so plan() gives "plan?id=-1".
     */
    fun plan(id: Long? = null) = "plan?id=${id ?: -1L}"
    const val JUMP_3D = "jump3d/{id}"
    fun jump3d(id: Long) = "jump3d/$id"
    const val PLAN_3D = "plan3d?id={id}"
    fun plan3d(id: Long? = null) = "plan3d?id=${id ?: -1L}"
    /** Settings; [SETTINGS_SECTION] opens a single section directly. */
    const val SETTINGS = "settings"
    const val SETTINGS_SECTION = "settings/{section}"
    fun settingsSection(id: String) = "settings/$id"
}
