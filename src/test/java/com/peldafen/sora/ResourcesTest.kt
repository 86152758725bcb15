/*
 * Loads resources through the running test application and checks three of them: the app name
 * string, a string whose format argument is filled in, and the logo drawable, which must decode to
 * a bitmap.
 */
package com.peldafen.sora

import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    private val app = ApplicationProvider.getApplicationContext<SoraApplication>()

    @Test
    fun resourcesLoad() {
        assertEquals("Sora", app.getString(R.string.app_name))
        assertEquals("Could not update the shared jump: offline", app.getString(R.string.share_refresh_failure, "offline"))
        assertNotNull(BitmapFactory.decodeResource(app.resources, R.drawable.sora_logo))
    }
}
