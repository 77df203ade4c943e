/*
 * startRecording opens the microphone and hands reading to a background thread. That thread
 * streams 16-bit samples into a WAV file after a 44-byte gap, posts volume and elapsed time to the
 * main thread for each chunk, and fills in the header once its loop ends. stopRecording clears the
 * volatile flag and joins the thread before releasing the recorder, so the file is complete when
 * it returns.
 */
package tb

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt

/** Records the microphone to a 16 kHz mono WAV file, telling the volume (0-100) and the duration (ms) as it goes. */
class AudioRecorder(private val context: Context) {
    companion object {
        private const val RATE = 16_000
    }

    var outputFile: String? = null
        private set
    private var volumeListener: ((Int) -> Unit)? = null
    private var durationListener: ((Long) -> Unit)? = null
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Written on the caller's thread and read on the writer thread, so it must be volatile.
     */
    @Volatile
    private var recording = false
    private val main = Handler(Looper.getMainLooper())

    fun setVolumeListener(listener: (Int) -> Unit) {
        volumeListener = listener
    }

    fun setDurationListener(listener: (Long) -> Unit) {
        durationListener = listener
    }

    @SuppressLint("MissingPermission")
    fun startRecording() {
        if (recording) return
        // At least 3200 bytes, which is 100 ms of 16-bit mono at 16 kHz; half of that in samples,
        // 1600, is read per chunk.
        val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5)
        val audio = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        val file = File(context.cacheDir, "record_${System.currentTimeMillis()}.wav")
        outputFile = file.path
        record = audio
        recording = true
        audio.startRecording()
        thread = Thread { write(audio, file, size / 2) }.apply { start() }
    }

    private fun write(audio: AudioRecord, file: File, samples: Int) {
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            // Reserves the header's 44 bytes, whose values depend on the total length, which is
            // known only after the loop.
            out.write(ByteArray(44))
            val buffer = ShortArray(samples)
            // WAV stores its samples little-endian.
            val bytes = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            var total = 0L
            val start = System.nanoTime()
            while (recording) {
                val read = audio.read(buffer, 0, samples)
                if (read <= 0) break
                bytes.clear()
                var sum = 0.0
                for (i in 0 until read) {
                    bytes.putShort(buffer[i])
                    sum += buffer[i].toDouble() * buffer[i]
                }
                out.write(bytes.array(), 0, read * 2)
                total += read
                // Counted from samples so far: 4800 samples give 300 ms.
                val millis = total * 1000 / RATE
                // Decibels of the chunk's RMS, clamped to 0..100; a silent chunk skips log10(0).
                // An RMS of 1000 gives 60, and a full-scale 32767 gives about 90.
                val volume = if (sum == 0.0) 0 else (20 * log10(sqrt(sum / read))).toInt().coerceIn(0, 100)
                // The listeners run on the main thread with this chunk's values.
                main.post {
                    volumeListener?.invoke(volume)
                    durationListener?.invoke(millis)
                }
                // A microphone gives samples in real time; keep that pace with a source that answers at once.
                val ahead = millis - (System.nanoTime() - start) / 1_000_000
                if (ahead > 0) Thread.sleep(ahead)
            }
            // Each sample takes two bytes, so 1600 samples make a 3200-byte data chunk.
            writeHeader(out, total * 2)
        }
    }

    private fun writeHeader(out: RandomAccessFile, dataBytes: Long) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
        // Format 1 (PCM), one channel, byte rate 32000, block align 2, 16 bits per sample.
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataBytes.toInt())
        out.seek(0)
        out.write(header.array())
    }

    fun stopRecording() {
        if (!recording) return
        recording = false
        // Waits until the loop has finished its last read and written the header, so the recorder
        // is stopped only when nothing is reading from it.
        thread?.join()
        thread = null
        record?.run {
            stop()
            release()
        }
        record = null
    }

    fun clearRecording() {
        outputFile?.let { File(it).delete() }
        outputFile = null
    }
}
