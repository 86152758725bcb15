/*
 * Checks that a failure thrown inside a coroutine whose context carries CrashGuard.handler is
 * recorded against the application. After one failure the count is 1 and the read text holds the
 * error message; after clear the count is 0 and read returns null. install is called first, before
 * the failing coroutine starts.
 */
package com.peldafen.sora.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class CrashGuardTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun recordsAnUncaughtFailureAndClearsIt() = runBlocking {
        CrashGuard.install(app)
        // SupervisorJob keeps the failed child from cancelling the scope, Dispatchers.Default runs
        // it off the test thread, and the failure goes to CrashGuard.handler in the context.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CrashGuard.handler)
        // join waits for the failed job to finish and does not rethrow its exception, so the
        // assertions below see the recorded failure.
        scope.launch { error("weather fetch broke") }.join()

        assertEquals(1, CrashGuard.count(app))
        assertTrue(CrashGuard.read(app)!!.contains("weather fetch broke"))

        CrashGuard.clear(app)
        assertEquals(0, CrashGuard.count(app))
        assertNull(CrashGuard.read(app))
    }
}
