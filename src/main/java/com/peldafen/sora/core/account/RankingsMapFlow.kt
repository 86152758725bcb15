/*
 * Exposes stored preferences as a flow of cached rankings; each collection routes snapshots
 * through a RankingsMapCollector that uses the repository's key and JSON settings.
 */
package com.peldafen.sora.core.account

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RankingsMapFlow(
    private val source: Flow<Preferences>,
    private val repository: ProfileRepository,
) : Flow<CachedRankings?> {
    override suspend fun collect(collector: FlowCollector<CachedRankings?>) =
        source.collect(RankingsMapCollector(collector, repository))
}
