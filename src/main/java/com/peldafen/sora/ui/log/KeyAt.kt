/*
 * Turns a per-jump key function into an index lookup over the given list.
 */
package com.peldafen.sora.ui.log

import com.peldafen.sora.core.data.JumpEntity

private class KeyAt(
    private val key: (JumpEntity) -> Any,
    private val items: List<JumpEntity>,
) : (Int) -> Any by { index -> key(items[index]) }
