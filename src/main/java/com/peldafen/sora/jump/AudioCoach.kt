/*
 * Speaks altitude callouts through the platform text-to-speech engine, which starts
 * asynchronously. Until its success callback runs, say stores text in pending; the callback then
 * sets ready and drains the queue while holding the same lock as say, so no text is queued after
 * the drain has finished.
 */
package com.peldafen.sora.jump

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Thin wrapper over the platform TTS engine for audible altitude callouts. Calls issued before the engine
 * finishes initializing are queued and flushed once ready, so callers never need to guard [say].
 */
class AudioCoach(context: Context) {

    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    private val pending = ConcurrentLinkedQueue<String>()

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Keeps the device locale when isLanguageAvailable returns zero or more;
                // otherwise, or with no engine, uses US English.
                tts?.language = Locale.getDefault().takeIf { tts?.isLanguageAvailable(it) ?: TextToSpeech.LANG_MISSING_DATA >= 0 } ?: Locale.US
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                tts?.setSpeechRate(1.1f)
                synchronized(pending) {
                    ready = true
                    while (true) {
                        val next = pending.poll() ?: break
                        // Queued text is added, not flushed, so callouts play in the order they
                        // were requested.
                        speakNow(next, flush = false)
                    }
                }
            }
        }
    }

    /** Speak [text]. [urgent] interrupts anything currently being spoken. */
    fun say(text: String, urgent: Boolean = false) {
        synchronized(pending) {
            if (!ready) {
                // An urgent callout before readiness drops earlier queued text, matching the flush
                // it gets once speaking.
                if (urgent) pending.clear()
                pending.add(text)
                return
            }
        }
        speakNow(text, flush = urgent)
    }

    private fun speakNow(text: String, flush: Boolean) {
        // Identical text yields identical utterance ids.
        tts?.speak(text, if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "pd-${text.hashCode()}")
    }

    fun shutdown() {
        ready = false
        tts?.stop()
        tts?.shutdown()
        tts = null
    }
}
