/*
 * Decodes the first audio track of a file to PCM and reduces it to a fixed number of peak levels
 * for a waveform display. peaks moves work to the IO dispatcher and wraps decode, turning ordinary
 * exceptions into an empty list but letting cancellation through. decode reads samples and decodes
 * them in one loop, sorting each output buffer into a bucket by its timestamp relative to the
 * track duration. The extractor and codec are released in a finally block on every exit path.
 */
package com.galveno.pushclock.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 从本地音频文件解码出粗粒度的波形峰值。
 *
 * 用 [MediaExtractor] + [MediaCodec] 把音频解 PCM（16-bit），取绝对幅度极大值，
 * 折成固定 [buckets] 个归一到 0~1 的桩。解码失败 / 非音频 / 文件缺失都返回空列表。
 */
object WaveformExtractor {

    const val DEFAULT_BUCKETS = 60
    /**
     * Each dequeue call waits at most 10 ms, so the loop keeps alternating between feeding input
     * and draining output.
     */
    private const val TIMEOUT_US = 10_000L

    /** 返回 0~1 归一峰值；失败/无法解码返回空列表。 */
    suspend fun peaks(file: File, buckets: Int = DEFAULT_BUCKETS): List<Float> =
        withContext(Dispatchers.IO) {
            try {
                decode(file, buckets)
            } catch (e: CancellationException) {
                // Rethrown before the generic catch, so a cancelled caller is not handed an empty
                // list.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }

    internal suspend fun decode(file: File, buckets: Int): List<Float> {
        if (buckets <= 0) return emptyList()
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)

            var format: MediaFormat? = null
            var mime: String? = null
            var trackIndex = -1
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (m.startsWith("audio/")) {
                    trackIndex = i
                    format = f
                    mime = m
                    break
                }
            }
            // No track with an audio MIME type yields an empty list.
            val fmt = format ?: return emptyList()
            val trackMime = mime ?: return emptyList()

            val durationUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                fmt.getLong(MediaFormat.KEY_DURATION)
            } else {
                0L
            }
            // The duration is the divisor for bucket mapping below, so a missing or zero value
            // ends here.
            if (durationUs <= 0L) return emptyList()

            extractor.selectTrack(trackIndex)
            val c = MediaCodec.createDecoderByType(trackMime)
            codec = c
            c.configure(fmt, null, null, 0)
            c.start()

            val maxAmp = FloatArray(buckets)
            val info = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false

            while (!sawOutputEos) {
                // Checked on every pass, so cancellation can stop a long file partway through.
                coroutineContext.ensureActive()

                if (!sawInputEos) {
                    val inIndex = c.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val inBuf = c.getInputBuffer(inIndex)
                        val sampleSize = if (inBuf == null) -1 else extractor.readSampleData(inBuf, 0)
                        // A negative size, or a null input buffer, ends input with an empty
                        // end-of-stream buffer so the decoder can flush its remaining output.
                        if (sampleSize < 0) {
                            c.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true
                        } else {
                            c.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outIndex = c.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex >= 0) {
                    if (info.size > 0) {
                        // Example: 60 buckets, 30,000,000 µs duration, buffer at 15,000,000 µs
                        // gives 0.5 × 60 = bucket 30; timestamps at or past the end clamp to 59.
                        val bucket = (info.presentationTimeUs.toDouble() / durationUs * buckets)
                            .toInt().coerceIn(0, buckets - 1)
                        val outBuf = c.getOutputBuffer(outIndex)
                        if (outBuf != null) {
                            // Reads only the valid region as 16-bit samples in native order, with
                            // all channels mixed into one maximum.
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            val sb = outBuf.order(ByteOrder.nativeOrder()).asShortBuffer()
                            var m = maxAmp[bucket]
                            while (sb.hasRemaining()) {
                                val s = abs(sb.get().toInt())
                                // A sample of -32768 gives 32768 / 32767, slightly above 1, before
                                // the final normalization.
                                val v = s / 32767f
                                if (v > m) m = v
                            }
                            maxAmp[bucket] = m
                        }
                    }
                    // Released even when empty; negative indexes such as timeouts or format
                    // changes are skipped.
                    c.releaseOutputBuffer(outIndex, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEos = true
                    }
                }
            }

            // Dividing by the loudest bucket scales it to exactly 1; an all-silent file gives an
            // empty list.
            val overall = maxAmp.max()
            if (overall <= 0f) return emptyList()
            return List(buckets) { maxAmp[it] / overall }
        } finally {
            // Wrapped so a stop or release failure cannot prevent the extractor release.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }
}
