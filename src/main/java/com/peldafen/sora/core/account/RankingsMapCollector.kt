/*
 * Decodes the cached rankings from each preferences snapshot and forwards them, sending null when
 * the key is absent or its JSON fails to decode.
 */
package com.peldafen.sora.core.account

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RankingsMapCollector(
    private val collector: FlowCollector<CachedRankings?>,
    private val repository: ProfileRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(
        value[repository.rankingsKey]?.let { runCatching { repository.json.decodeFromString<CachedRankings>(it) }.getOrNull() }
    )
}
