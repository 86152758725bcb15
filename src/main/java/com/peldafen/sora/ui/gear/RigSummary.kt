/*
 * Bundles a rig, a jump total and one optional rule status.
 */
package com.peldafen.sora.ui.gear

import com.peldafen.sora.core.data.RigEntity
import com.peldafen.sora.core.data.RuleWithStatus

data class RigSummary(val rig: RigEntity, val jumps: Int, val worst: RuleWithStatus?)
