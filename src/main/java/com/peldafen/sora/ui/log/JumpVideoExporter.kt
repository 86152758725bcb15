package com.peldafen.sora.ui.log

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.widget.Toast
import androidx.core.content.FileProvider
import com.peldafen.sora.core.calc.Trajectory
import com.peldafen.sora.core.data.TrackPointEntity
import com.peldafen.sora.jump.JumpPhase
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a jump's track into a short MP4 and hands it to the share sheet. Each frame shows the
 * height profile with the part flown so far, a marker at the current point and a readout (time
 * from exit, phase, height, fall and ground speed); one frame per track point at [FPS] frames a
 * second. Frames are drawn on a bitmap, converted to YUV, encoded by the device's H.264 encoder
 * ([MediaCodec]) and written by [MediaMuxer] to cache/exports.
 */
class JumpVideoExporter(private val context: Context) {

    /**
     * Makes the video of [track] titled with the jump [number] and [name] and opens the share
     * sheet for it. Returns the file, or null when the track is too short or the encoder failed
     * (the user is told which).
     */
    suspend fun export(track: List<TrackPointEntity>, name: String, number: Int): File? {
        val title = "Jump #$number $name".trim()
        val result = withContext(Dispatchers.Default) {
            runCatching {
                if (track.size < 2) error("This jump has no track to film")
                val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                File(dir, "sora-jump-$number.mp4").also { encode(track.sortedBy { it.timeMillis }, title, it) }
            }
        }
        result.onSuccess { share(it, title) }
            .onFailure { Toast.makeText(context, "Couldn't make the video: ${it.message}", Toast.LENGTH_LONG).show() }
        return result.getOrNull()
    }

    private fun share(file: File, title: String) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = MIME_MP4
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK because the context may not be an Activity.
        context.startActivity(Intent.createChooser(send, "Share jump video").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun encode(track: List<TrackPointEntity>, title: String, out: File) {
        val frames = Trajectory.thin(track.indices.toList(), MAX_FRAMES)
        val format = MediaFormat.createVideoFormat(MIME_AVC, WIDTH, HEIGHT)
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val codecName = codecs.findEncoderForFormat(format) ?: error("no H.264 encoder on this phone")
        // Byte-buffer input in one of the two YUV 4:2:0 layouts the encoder lists.
        val colors = codecs.codecInfos.first { it.name == codecName }.getCapabilitiesForType(MIME_AVC).colorFormats
        val semiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar in colors
        if (!semiPlanar && MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar !in colors) {
            error("the H.264 encoder takes no YUV 4:2:0 buffers")
        }
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            if (semiPlanar) MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
            else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)

        val codec = MediaCodec.createByCodecName(codecName)
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val painter = FramePainter(track, title)
            val yuv = ByteArray(WIDTH * HEIGHT * 3 / 2)
            val info = MediaCodec.BufferInfo()
            var videoTrack = -1
            var next = 0
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val ptsUs = next * 1_000_000L / FPS
                        if (next == frames.size) {
                            codec.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            toYuv(painter.draw(frames[next]), yuv, semiPlanar)
                            val input = codec.getInputBuffer(inIndex)!!
                            input.clear()
                            input.put(yuv)
                            codec.queueInputBuffer(inIndex, 0, yuv.size, ptsUs, 0)
                            next++
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can only start once the encoder has said what it makes.
                    videoTrack = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (outIndex >= 0) {
                    val encoded: ByteBuffer = codec.getOutputBuffer(outIndex)!!
                    // The codec config (SPS/PPS) already went to the muxer with the format.
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (info.size > 0 && !config && videoTrack >= 0) {
                        encoded.position(info.offset)
                        encoded.limit(info.offset + info.size)
                        muxer.writeSampleData(videoTrack, encoded, info)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
            codec.stop()
            muxer.stop()
        } finally {
            codec.release()
            muxer.release()
        }
    }

    /** Draws the frames of one video: the static profile once, then the moving parts per frame. */
    private class FramePainter(private val track: List<TrackPointEntity>, title: String) {
        private val frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(frame)
        private val base = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        private val exitMillis = track[Trajectory.exitIndex(track)].timeMillis
        private val t0 = track.first().timeMillis
        private val span = max(1L, track.last().timeMillis - t0).toFloat()
        private val top = max(1.0, track.maxOf { it.aglM }).toFloat()
        private val flown = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FLOWN; strokeWidth = 6f; style = Paint.Style.STROKE }
        private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 34f }

        init {
            val c = Canvas(base)
            c.drawColor(BACKGROUND)
            val axis = Paint().apply { color = AXIS; strokeWidth = 2f }
            c.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM, axis)
            c.drawPath(path(track.lastIndex), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AHEAD; strokeWidth = 4f; style = Paint.Style.STROKE })
            c.drawText(title, LEFT, 60f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 44f; isFakeBoldText = true })
        }

        private fun x(p: TrackPointEntity) = LEFT + (p.timeMillis - t0) / span * (RIGHT - LEFT)
        private fun y(p: TrackPointEntity) = BOTTOM - (max(0.0, p.aglM).toFloat() / top) * (BOTTOM - TOP)

        private fun path(upTo: Int) = Path().apply {
            for (i in 0..upTo) if (i == 0) moveTo(x(track[i]), y(track[i])) else lineTo(x(track[i]), y(track[i]))
        }

        fun draw(index: Int): Bitmap {
            val p = track[index]
            canvas.drawBitmap(base, 0f, 0f, null)
            if (index > 0) canvas.drawPath(path(index), flown)
            canvas.drawCircle(x(p), y(p), 12f, marker)
            val dt = (p.timeMillis - exitMillis) / 1000.0
            val phase = JumpPhase.entries.firstOrNull { it.name == p.phase }?.label ?: p.phase
            val readout = String.format(
                Locale.US, "%s%.1f s · %s · %.0f m AGL · fall %.0f m/s · ground %.0f m/s",
                if (dt >= 0) "T+" else "T−", abs(dt), phase, p.aglM, max(0.0, -p.verticalSpeedMps), p.groundSpeedMps,
            )
            canvas.drawText(readout, LEFT, HEIGHT - 30f, text)
            return frame
        }
    }

    companion object {
        private const val MIME_MP4 = "video/mp4"
        private const val MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val WIDTH = 1280
        private const val HEIGHT = 720
        private const val FPS = 30
        private const val BIT_RATE = 4_000_000
        private const val TIMEOUT_US = 10_000L
        /** At most 30 s of video: longer tracks are thinned evenly. */
        private const val MAX_FRAMES = 900

        private const val LEFT = 60f
        private const val RIGHT = WIDTH - 60f
        private const val TOP = 110f
        private const val BOTTOM = HEIGHT - 90f
        private const val BACKGROUND = 0xFF1B2530.toInt()
        private const val AXIS = 0xFF546E7A.toInt()
        private const val AHEAD = 0xFF78909C.toInt()
        private const val FLOWN = 0xFFFF5E3A.toInt()

        /**
         * ARGB → YUV 4:2:0 (BT.601, studio range): the Y plane, then U and V at half resolution,
         * either interleaved (semi-planar, NV12) or one plane after the other (planar, I420).
         */
        private fun toYuv(bitmap: Bitmap, out: ByteArray, semiPlanar: Boolean) {
            val w = bitmap.width
            val h = bitmap.height
            val argb = IntArray(w * h)
            bitmap.getPixels(argb, 0, w, 0, 0, w, h)
            val chroma = w * h
            val quarter = chroma / 4
            for (j in 0 until h) {
                for (i in 0 until w) {
                    val c = argb[j * w + i]
                    val r = (c shr 16) and 0xFF
                    val g = (c shr 8) and 0xFF
                    val b = c and 0xFF
                    out[j * w + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                    if (j % 2 == 0 && i % 2 == 0) {
                        val u = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                        val v = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                        val k = (j / 2) * (w / 2) + i / 2
                        if (semiPlanar) {
                            out[chroma + 2 * k] = u
                            out[chroma + 2 * k + 1] = v
                        } else {
                            out[chroma + k] = u
                            out[chroma + quarter + k] = v
                        }
                    }
                }
            }
        }
    }
}
