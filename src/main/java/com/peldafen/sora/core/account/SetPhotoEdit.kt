/*
 * Works as a DataStore edit transform that sets the avatar-dirty flag, so the next sync uploads
 * the photo or deletes it.
 */
package com.peldafen.sora.core.account

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPhotoEdit(
    private val repository: ProfileRepository
): suspend ((MutablePreferences) -> Unit) {
    override suspend fun invoke(prefs: MutablePreferences) = prefs.set(repository.avatarDirtyKey, true)
}
