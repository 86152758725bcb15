/*
 * Turns a per-jump content-type function into an index lookup over the given list.
 */
package com.peldafen.sora.ui.log

import com.peldafen.sora.core.data.JumpEntity

private class ContentTypeAt(
    private val contentType: (JumpEntity) -> Any?,
    private val items: List<JumpEntity>,
) : (Int) -> Any? by { index ->
    contentType(items[index])
}
