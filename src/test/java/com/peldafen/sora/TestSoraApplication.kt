package com.peldafen.sora

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The application under Robolectric, which picks it up by its name in place of [SoraApplication].
 * Robolectric doesn't run the manifest's content providers, so WorkManager's own start-up
 * initializer never runs; its test instance is set up here before [SoraApplication.onCreate]
 * schedules the periodic work.
 */
class TestSoraApplication : SoraApplication() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
    }
}
