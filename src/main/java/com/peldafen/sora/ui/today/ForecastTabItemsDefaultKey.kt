package com.peldafen.sora.ui.today

// Default per-item lambda of the forecast hour list; yields no value for any item.
internal object ForecastTabItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Always null whatever the item, including a null item.
     */
    override operator fun invoke(item: Any?) = null
}
