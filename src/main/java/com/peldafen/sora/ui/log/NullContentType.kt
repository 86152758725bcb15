/*
 * A content-type function that returns null for every jump entity.
 */
package com.peldafen.sora.ui.log

import com.peldafen.sora.core.data.JumpEntity

private object NullContentType : (JumpEntity) -> Any? {
    override fun invoke(p1: JumpEntity): Any? = null
}
