package com.peldafen.sora

import android.app.Service
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.datastore.preferences.PreferenceDataStoreSingletonDelegate
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.peldafen.sora.core.data.AppDatabase
import java.lang.reflect.Method
import org.robolectric.Robolectric
import org.robolectric.TestLifecycleApplication
import org.robolectric.android.controller.ServiceController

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
 *
 * Services a test runs ([startService]) are destroyed when it ends, so they don't go on recording
 * or posting notifications into the next test.
 */
class TestSoraApplication : SoraApplication(), TestLifecycleApplication {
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

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        try {
            services.forEach { it.destroy() }
        } finally {
            services.clear()
        }
    }

    companion object {
        private val services = mutableListOf<ServiceController<*>>()

        /** Creates [service] and hands it [intent], as Android would for the app's start request. */
        fun <T : Service> startService(service: Class<T>, intent: Intent): ServiceController<T> =
            Robolectric.buildService(service, intent).create().startCommand(0, 1).also { services += it }

        /** The files that hold a `by preferencesDataStore(...)` store. */
        private val STORE_FILES = listOf(
            "core.data.SettingsRepositoryKt", "core.account.AccountRepositoryKt", "core.account.ProfileRepositoryKt",
            "core.share.LiveShareKt", "work.WorkersKt",
        )
    }
}
