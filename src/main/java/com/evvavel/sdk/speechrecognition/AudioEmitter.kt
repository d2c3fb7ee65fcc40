package com.evvavel.sdk.speechrecognition

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * Records the microphone as 16 kHz mono 16-bit PCM on a background thread. Each chunk goes to
 * the callback as it is read, and the whole recording is kept in [soundTrack].
 *
 * Needs the RECORD_AUDIO permission; callers check it before recognition starts.
 */
class AudioEmitter {

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    @Volatile
    private var isRecording = false
    private val recording = ByteArrayOutputStream()

    /**
     * Everything recorded since start(), also after stop(); null while nothing has been recorded.
     */
    val soundTrack: ByteArray?
        get() = synchronized(recording) {
            if (recording.size() == 0) null else recording.toByteArray()
        }

    /**
     * Starts recording; [onChunk] gets a copy of every chunk read, on the recording thread.
     */
    @SuppressLint("MissingPermission")
    fun start(onChunk: (ByteArray) -> Unit) {
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            bufferSize
        )
        // Without the permission or a microphone the recorder is not initialised and can't start.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            return
        }

        isRecording = true
        audioRecord.startRecording()
        thread(name = "AudioEmitter") {
            val buffer = ByteArray(bufferSize)
            // read() blocks until a chunk is there; a negative count is an error and ends it.
            while (isRecording) {
                val count = audioRecord.read(buffer, 0, buffer.size)
                if (count < 0) {
                    break
                }
                if (count > 0 && isRecording) {
                    val chunk = buffer.copyOf(count)
                    synchronized(recording) { recording.write(chunk) }
                    onChunk(chunk)
                }
            }
            audioRecord.stop()
            audioRecord.release()
        }
    }

    /**
     * Ends the recording after the chunk being read; [soundTrack] keeps what was recorded.
     */
    fun stop() {
        isRecording = false
    }
}
