/*
 * Runs one speech-recognition session at a time and turns the platform's result bundles into plain
 * strings. start destroys any earlier recognizer and builds a new one. Its listener forwards final
 * text, non-empty partials and error codes, then listens in US English. The recognizer stays alive
 * until stop or the next start destroys it.
 */
package com.galveno.pushclock.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Thin wrapper around Android's SpeechRecognizer.
 * Forwards transcripts and errors to the caller's callbacks.
 */
class SpeechRecognitionController(private val context: Context) {

    private var recognizer: SpeechRecognizer? = null

    fun isAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    /**
     * Start listening once.  Calls [onResult] with the best transcript, or
     * [onError] with a SpeechRecognizer error code.
     * Non-empty partial results are forwarded through [onPartial] if provided.
     */
    fun start(
        onResult: (String) -> Unit,
        onError: (Int) -> Unit,
        onPartial: (String) -> Unit = {},
    ) {
        // Destroys any earlier session first, so two recognizers never run at once and an old
        // listener stops firing.
        stop()
        val rec = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = rec

        rec.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onResults(results: Bundle?) {
                onResult(bestTranscript(results))
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val partial = bestTranscript(partialResults)
                if (partial.isNotEmpty()) onPartial(partial)
            }

            override fun onError(error: Int) {
                // invoke is needed here: inside this object, a bare onError(error) would call this
                // override itself and recurse.
                onError.invoke(error)
            }
        })

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        rec.startListening(intent)
    }

    fun stop() {
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Takes the first hypothesis, which the recognizer lists as its most likely. A missing bundle,
     * list or entry gives an empty string rather than null.
     */
    private fun bestTranscript(bundle: Bundle?): String =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
}
