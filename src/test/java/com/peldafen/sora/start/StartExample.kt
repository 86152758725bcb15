package com.peldafen.sora.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.peldafen.sora.MainActivity
import com.peldafen.sora.stubs.ElevationStub
import com.peldafen.sora.stubs.MetarStub
import com.peldafen.sora.stubs.OpenMeteoStub
import com.peldafen.sora.stubs.StubServer
import com.peldafen.sora.stubs.WindyStub
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B -o test -Dtest=StartExample`): Robolectric is the host. It
 * starts the stand-in servers of stubs/ on this machine (the app's HTTP goes there), launches
 * MainActivity as a first start, writes a PNG of the first screen to target/screenshots/start.png
 * and prints the texts on it. Not part of the test suite (surefire runs *Test classes only).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private val server = StubServer()
        .route(OpenMeteoStub.HOST, OpenMeteoStub())
        .route(MetarStub.HOST, MetarStub())
        .route(WindyStub.HOST, WindyStub())
        .route(ElevationStub.TERRARIUM_HOST, ElevationStub { _, _ -> 0.0 })
        .start()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = server.close()

    @Test
    fun start() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        rule.waitUntil(10_000) { rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val png = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  " + it.text) }
    }
}
