package com.peldafen.sora.ui.jump

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Taps are ignored; the overlay is unlocked only by holding (see jumpLockPressHandler).
val LiveComponentsJumpLockTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The empty onTap means a quick tap never starts unlocking.
    detectTapGestures(onTap = { })
}
