/*
 * Wraps a receiver as a no-argument function object whose invoke casts it to JumpViewModel and
 * calls finish. A receiver of another type throws ClassCastException.
 */
package com.peldafen.sora.ui.jump

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to JumpViewModel.finish used by LandedScreen.
internal class LandedScreenFinishRef1(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    JumpViewModel::class.java,
    "finish",
    "finish()V",
    0
),
    () -> Any? {
    override fun invoke() {
        (receiver as JumpViewModel).finish()
    }
}
