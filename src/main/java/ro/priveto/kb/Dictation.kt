package ro.priveto.kb

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Înregistrează vocea (16 kHz, mono, PCM 16 biți) pe un fir propriu și o trimite serverului de dictare.
 * [onLevel] primește nivelul fiecărui buffer (RMS, 0..1).
 */
class Dictation(private val opts: JSONObject, private val token: String, private val onLevel: (Float) -> Unit) {
    private val pcm = ByteArrayOutputStream()
    private var rec: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var running = false

    /** Cât s-a înregistrat până acum, în secunde. */
    val seconds: Double get() = synchronized(pcm) { pcm.size() } / (2.0 * RATE)

    /** Pornește înregistrarea; false dacă microfonul nu pornește. */
    fun start(): Boolean {
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, BUF))
        } catch (_: Exception) { return false }
        try {
            check(r.state == AudioRecord.STATE_INITIALIZED)
            r.startRecording()
            check(r.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        } catch (_: Exception) { r.release(); return false }
        rec = r; running = true
        thread = Thread {
            val buf = ByteArray(BUF)
            while (running) {
                val n = r.read(buf, 0, buf.size)
                if (n <= 0) break
                synchronized(pcm) { pcm.write(buf, 0, n) }
                onLevel(rms(buf, n))
            }
        }.apply { start() }
        return true
    }

    /** Oprește și aruncă ce s-a înregistrat. */
    fun cancel() { halt(); synchronized(pcm) { pcm.reset() } }

    /** Oprește, trimite sunetul și întoarce textul (blochează; aruncă dacă serverul nu merge). */
    fun finish(): String {
        halt()
        val audio = synchronized(pcm) { pcm.toByteArray() }
        val body = opts.put("audio", Base64.encodeToString(audio, Base64.NO_WRAP)).toString()
        val c = URL(server).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 10_000; c.readTimeout = 60_000
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("Authorization", "Bearer $token")
            c.outputStream.use { it.write(body.toByteArray()) }
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            return JSONObject(c.inputStream.bufferedReader().readText()).getString("text")
        } finally { c.disconnect() }
    }

    private fun halt() {
        running = false
        rec?.let { runCatching { it.stop() } }
        thread?.join()
        rec?.release(); rec = null
    }

    // RMS-ul eșantioanelor little-endian, raportat la 32768.
    private fun rms(b: ByteArray, n: Int): Float {
        val k = n / 2
        if (k == 0) return 0f
        var sum = 0.0
        for (i in 0 until k) { val s = (b[2 * i].toInt() and 0xff) or (b[2 * i + 1].toInt() shl 8); sum += s.toDouble() * s }
        return (sqrt(sum / k) / 32768).toFloat()
    }

    companion object {
        const val RATE = 16000
        const val BUF = RATE / 10 * 2                    // 0,1 s
        /** Adresa serverului de dictare (implicit stand-in-ul din stubs/, pe portul lui implicit). */
        var server = "http://127.0.0.1:8765/"
    }
}
