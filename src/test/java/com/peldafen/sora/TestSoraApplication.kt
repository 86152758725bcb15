package com.peldafen.sora

import androidx.core.content.FileProvider
import androidx.datastore.preferences.PreferenceDataStoreSingletonDelegate
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.core.data.AppDatabase

/**
 * The application under Robolectric, which picks it up by its name in place of [SoraApplication].
 * Robolectric doesn't run the manifest's content providers, so WorkManager's own start-up
 * initializer never runs; its test instance is set up here before [SoraApplication.onCreate]
 * schedules the periodic work.
 *
 * Each test gets a fresh app data folder, but the database and the DataStore delegates are
 * process-wide singletons that would keep the previous test's files open; they are dropped here so
 * every test starts as a fresh install. FileProvider likewise keeps the roots it resolved (under
 * the first test's data folder) in a static cache, which is emptied for the same reason.
 */
class TestSoraApplication : SoraApplication() {
    override fun onCreate() {
        AppDatabase.closeAndReset()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        for (facade in STORE_FILES) {
            Class.forName("com.peldafen.sora.$facade").declaredFields
                .filter { PreferenceDataStoreSingletonDelegate::class.java.isAssignableFrom(it.type) || it.name.endsWith("Store\$delegate") }
                .forEach { field ->
                    field.isAccessible = true
                    val delegate = field.get(null) as? PreferenceDataStoreSingletonDelegate ?: return@forEach
                    PreferenceDataStoreSingletonDelegate::class.java.getDeclaredField("INSTANCE")
                        .apply { isAccessible = true }.set(delegate, null)
                }
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
    }

    private companion object {
        /** The files that hold a `by preferencesDataStore(...)` store. */
        val STORE_FILES = listOf(
            "core.data.SettingsRepositoryKt", "core.account.AccountRepositoryKt", "core.account.ProfileRepositoryKt",
            "core.share.LiveShareKt", "work.WorkersKt",
        )
    }
}
