/*
 * Copies the first audio track of a file into a new MPEG-4 file, keeping only samples whose
 * timestamps fall inside the requested window. trim picks the track and gives its format to a
 * MediaMuxer. It then seeks near the start and loops, reading each sample into one reused buffer
 * and writing it with a timestamp rebased so that the first kept sample is at zero. The finally
 * block stops and releases the muxer and releases the extractor on every path, including early
 * returns and exceptions.
 */
package com.galveno.pushclock.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/** 按 [startMs, endMs] 把 [source] 截成新文件 [dest]，返回新文件时长(ms)，失败时返回 0。
 *  仅做 extractor→muxer 直拷贝，不重编码。 */
object AudioTrimmer {

    fun trim(source: File, dest: File, startMs: Long, endMs: Long): Long {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(source.absolutePath)
            var audioTrackIndex = -1
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("audio/") == true) {
                    audioTrackIndex = i
                    break
                }
            }
            if (audioTrackIndex < 0) return 0L

            val format = extractor.getTrackFormat(audioTrackIndex)
            extractor.selectTrack(audioTrackIndex)

            muxer = MediaMuxer(dest.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val muxTrackIndex = muxer.addTrack(format)
            muxer.start()

            // The buffer uses the track's declared maximum sample size when present, otherwise 256
            // KiB.
            val buffer = ByteBuffer.allocate(
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 256 * 1024
            )
            val startUs = startMs * 1000L
            val endUs = endMs * 1000L
            // A sync seek can land before startUs; the loop below skips those earlier samples.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            var lastUs = startUs
            var firstUs = -1L
            val bufferInfo = MediaCodec.BufferInfo()
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val sampleUs = extractor.sampleTime
                // A sample exactly at endUs is still kept; the first one past it ends the copy.
                if (sampleUs > endUs) break
                if (sampleUs < startUs) {
                    extractor.advance()
                    continue
                }
                if (firstUs < 0) firstUs = sampleUs
                bufferInfo.apply {
                    offset = 0
                    this.size = size
                    // For a window of 2000–5000 ms, a first kept sample at 2,010,000 µs is written
                    // at 0, and one at 2,033,000 µs at 23,000.
                    presentationTimeUs = sampleUs - firstUs
                    flags = extractor.sampleFlags
                }
                muxer.writeSampleData(muxTrackIndex, buffer, bufferInfo)
                lastUs = sampleUs
                extractor.advance()
            }
            // Duration spans first to last sample start, so it excludes the last sample's own
            // length: 2,010,000 to 4,990,000 µs gives 2980 ms.
            return if (firstUs < 0) 0L else (lastUs - firstUs) / 1000L
        } catch (e: Exception) {
            return 0L
        } finally {
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            extractor.release()
        }
    }
}
