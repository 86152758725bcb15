package com.peldafen.sora.ui.gear

import com.peldafen.sora.ui.components.SectionCard

/**
 * Rig list item body: a SectionCard titled with the rig name and its
 * active/archived state, whose content is [SectionCardContent].
 */
class ItemContent(
    private val items: List<RigSummary>,
    private val onOpenRig: (Long) -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        // index must be valid for items; an out-of-range index throws.
        val s = items[index]
        SectionCard(
            title = s.rig.name +
                when {
                    // Active is checked first, so a rig that is both active and archived shows
                    // only " · active".
                    s.rig.isActive -> " · active"
                    s.rig.archived -> " · archived"
                    else -> ""
                },
        ) { SectionCardContent(onOpenRig, s)(this) }
    }
}
