/*
 * Binds one search result to a pick callback as a no-argument click action.
 */
package com.peldafen.sora.ui.map

import com.peldafen.sora.core.geo.SearchResult

internal class PickResultAction(private val onPick: (SearchResult) -> Unit, private val result: SearchResult) :
    () -> Unit {
    override fun invoke() {
        onPick(result)
    }
}
