/*
 * A function reference object that forwards a string to toggleSkill on its bound receiver.
 */
package com.peldafen.sora.ui.log

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleSkillReference(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, LogViewModel::class.java, "toggleSkill", "toggleSkill(Ljava/lang/String;)V", 0,
), (String) -> Any? {
    /**
     * Throws ClassCastException if the receiver is not a LogViewModel.
     */
    override fun invoke(p1: String): Any? = ((receiver as LogViewModel)).toggleSkill(p1)
}
