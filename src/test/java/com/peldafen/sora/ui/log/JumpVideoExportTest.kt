package com.peldafen.sora.ui.log

import android.app.Application
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast

/** "Export video": the track drawn frame by frame, encoded, muxed into an MP4 and shared. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JumpVideoExportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val track = jumpTrack(jumpId = 1)

    @Test
    fun trackBecomesAnMp4OnTheShareSheet() = runBlocking {
        // The phone's H.264 encoder, as the host's media stand-in provides it: it takes whole
        // 1280×720 semi-planar YUV frames and hands on the first kilobyte of each as the frame.
        ShadowMediaCodec.addEncoder(ENCODER, ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 1024) { input, output ->
            input.limit(input.position() + minOf(input.remaining(), output.remaining()))
            output.put(input)
        })
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                        profile = CodecProfileLevel.AVCProfileHigh
                        level = CodecProfileLevel.AVCLevel51
                    })).build(),
            ).build(),
        )
        val video = JumpVideoExporter(app).export(track, "Sora DZ", 12)
        assertNotNull(ShadowToast.getTextOfLatestToast(), video)
        assertEquals("sora-jump-12.mp4", video!!.name)
        // One frame per track point reached the muxer, each starting with the dark background's
        // luma (#1B2530 → Y 46).
        val bytes = video.readBytes()
        assertEquals(track.size * 1024, bytes.size)
        assertEquals(46, bytes[0].toInt() and 0xFF)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", send.type)
        assertEquals("Jump #12 Sora DZ", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun withoutAnEncoderTheUserIsTold() = runBlocking {
        assertNull(JumpVideoExporter(app).export(track, "Sora DZ", 12))
        assertEquals("Couldn't make the video: no H.264 encoder on this phone", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private companion object {
        const val ENCODER = "test.avc.encoder"
    }
}
