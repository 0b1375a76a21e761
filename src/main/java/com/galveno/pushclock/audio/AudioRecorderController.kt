/*
 * Records mono AAC audio from the microphone into a uniquely named MPEG-4 file in the app cache,
 * and reports progress through state flows. start sets up and starts a MediaRecorder, then
 * launches a ticker coroutine on the main dispatcher. While recording, the ticker updates the
 * elapsed time and appends a normalized amplitude every 50 ms. stop clears the recording flag,
 * which ends the ticker loop, and returns the file. release also cancels the coroutine scope.
 */
package com.galveno.pushclock.audio

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AudioRecorderController(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    private val scope = CoroutineScope(Dispatchers.Main)
    private var ticker: Job? = null

    private val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _amplitudes = MutableStateFlow<List<Float>>(emptyList())
    val amplitudes: StateFlow<List<Float>> = _amplitudes.asStateFlow()

    /** Returns true if recording was started */
    fun start(): Boolean {
        // A second start while recording returns false and leaves the current recorder untouched.
        if (_isRecording.value) return false
        val destination = File(context.cacheDir, "recording-${UUID.randomUUID()}.m4a")
        val media = MediaRecorder(context)
        try {
            media.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(96000)
                setOutputFile(destination.absolutePath)
            }
            media.prepare()
            media.start()
        } catch (e: Exception) {
            // Any setup failure releases the half-configured recorder and leaves all fields and
            // flows unchanged.
            runCatching { media.release() }
            return false
        }
        recorder = media
        outputFile = destination
        _elapsedMs.value = 0L
        _amplitudes.value = emptyList()
        // The flag must be true before startTicker, because the ticker loop exits as soon as it
        // reads false.
        _isRecording.value = true
        startTicker()
        return true
    }

    fun stop(): File? {
        // When not recording, this returns the last file, or null, without touching the recorder,
        // so repeated calls give the same result.
        if (!_isRecording.value) return outputFile
        ticker?.cancel()
        _isRecording.value = false
        try {
            recorder?.stop()
            recorder?.release()
            recorder = null
            return outputFile
        } catch (e: Exception) {
            recorder?.release()
            recorder = null
            // A failed stop deletes the partial file and clears outputFile, so later calls return
            // null.
            outputFile?.delete()
            outputFile = null
            return null
        }
    }

    /** Stops a recording in progress, frees the recorder and ends the ticker's scope. */
    fun release() {
        stop()
        recorder?.release()
        recorder = null
        scope.cancel()
    }

    private fun startTicker() {
        ticker = scope.launch {
            val startTime = System.currentTimeMillis()
            while (_isRecording.value) {
                _elapsedMs.value = System.currentTimeMillis() - startTime
                // Each tick samples maxAmplitude, and any exception reads as 0.
                val amplitude = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                // A peak of 16384 maps to 16384/32767 ≈ 0.5. The list gains one entry per tick,
                // about 20 per second, and is copied on every append.
                _amplitudes.value = _amplitudes.value + amplitude.coerceIn(0, 32767).toFloat() / 32767f
                delay(50)
            }
        }
    }
}
