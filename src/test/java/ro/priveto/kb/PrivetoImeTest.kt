/*
 * Drives the keyboard service in Robolectric against a real EditText in a test activity. The
 * service's input view is rebuilt through onCreateInputView, and bind() attaches it to the field
 * the way the framework would. Microphone input comes from a ShadowAudioRecord source that feeds
 * fixed PCM bytes. Dictation results come from a local Python process whose port is written into
 * the global Dictation.server. Shared static state (the audio source provider, the two shadow
 * flags and Dictation.server) outlives each test, so tearDown resets the parts it owns.
 */
package ro.priveto.kb

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioRecord
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowInputMethodManager
import ro.priveto.app.MainActivity

/** Tastatura legată de un EditText, cum o leagă Android. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrivetoImeTest.PreviousIme::class, PrivetoImeTest.Picker::class])
class PrivetoImeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val act = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * The field must hold focus and its window must report focus, or it will not hand out an input
     * connection to the service.
     */
    private val field = EditText(act.get()).also { act.get().setContentView(it); it.requestFocus(); act.windowFocusChanged(true) }
    private val ime = Robolectric.buildService(PrivetoIme::class.java).create().get()
    /**
     * This is a var because the night-mode test builds a fresh view after changing qualifiers.
     */
    private var root = ime.onCreateInputView() as LinearLayout
    /**
     * The view layout is read by position: child 0 is the status text, child 1 the mic view and
     * child 2 the key row.
     */
    private val status get() = (root.getChildAt(0) as TextView).text.toString()
    private val mic get() = root.getChildAt(1) as MicView

    private fun bind(info: EditorInfo = EditorInfo()) {
        val ic = field.onCreateInputConnection(info)
        // doStartInput is not public, so reflection is used to hand the field's InputConnection
        // and EditorInfo to the service before onStartInputView runs, which lets key commits reach
        // the field.
        InputMethodService::class.java.getDeclaredMethod("doStartInput", InputConnection::class.java,
            EditorInfo::class.java, Boolean::class.javaPrimitiveType).apply { isAccessible = true }.invoke(ime, ic, info, false)
        ime.onStartInputView(info, false)
    }
    private fun keys() = (root.getChildAt(2) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) as TextView } }
    private fun key(label: String) = keys().first { it.text == label }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun touch(label: String, action: Int) = key(label).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    /**
     * Polls every 20 ms and idles the main looper each time, so callbacks posted from the
     * recording or network threads get to run; it fails after 60 s and reports the current status.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout, status: $status" }; Thread.sleep(20); idle() }
    }

    /** Sursa microfonului: dă [pcm] câte un buffer (cu [pause] ms între ele), apoi se termină. */
    private class Source(val pcm: ByteArray, val pause: Long = 0) : ShadowAudioRecord.AudioRecordSource {
        /**
         * The recording thread advances this while the test thread reads it, hence volatile.
         */
        @Volatile var pos = 0
        /**
         * Set only when a recorder is actually built, so a null value proves the microphone was
         * never opened.
         */
        var rec: AudioRecord? = null
        override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(pause)
            // Once pos reaches the end this returns 0, and Dictation's read loop stops on any n <=
            // 0, so the recording thread ends by itself.
            val n = minOf(size, pcm.size - pos)
            System.arraycopy(pcm, pos, b, off, n); pos += n
            return n
        }
        val done get() = pos == pcm.size
    }
    private fun listen(src: Source) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The provider is consulted when an AudioRecord is created and records which recorder got
        // this source.
        ShadowAudioRecord.setSourceProvider { src.rec = it; src }
        mic.performClick()
    }
    /** Dictează [pcm] până la capăt și întoarce starea de la sfârșit. */
    private fun dictate(pcm: ByteArray): String {
        val src = Source(pcm)
        listen(src)
        assertEquals("Te ascult. Apasă ca să termini.", status)
        until { src.done }
        mic.performClick()
        assertEquals("Scriu...", status)
        assertEquals("working", mic.mode)
        until { status != "Scriu..." }
        assertEquals("idle", mic.mode)
        return status
    }
    private fun config(cfg: JSONObject) = Store.prefs(app).edit().putString("config", cfg.toString()).apply()
    /** Pornește stand-in-ul serverului de dictare pe un port liber, pe durata lui [block]. */
    private fun <T> withServer(block: () -> T): T {
        // The "0" argument is passed to the script, and the first line the process prints is read
        // as its port.
        val server = ProcessBuilder("python3", "stubs/dictation_server.py", "0").start()
        try {
            Dictation.server = "http://127.0.0.1:${server.inputStream.bufferedReader().readLine()}/"
            return block()
        } finally { server.destroy() }
    }

    /**
     * Clears static state shared across tests; Dictation.server is left as the last test set it.
     */
    @After fun tearDown() { ShadowAudioRecord.clearSource(); PreviousIme.previous = false; Picker.shown = 0 }

    @Test fun showsKeyboardInLightAndDark() {
        assertEquals(PrivetoIme.IDLE, status)
        assertEquals(listOf("ABC", ",", "spațiu", ".", "⌫", "⏎"), keys().map { it.text.toString() })
        assertEquals(Color.parseColor("#f4f1ea"), (root.background as ColorDrawable).color)
        // The input view must be rebuilt after switching to night qualifiers for the dark colours
        // to apply.
        RuntimeEnvironment.setQualifiers("+night")
        root = ime.onCreateInputView() as LinearLayout
        assertEquals(Color.parseColor("#15141a"), (root.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#f1eff7"), key("ABC").currentTextColor)
    }

    @Test fun keysCommitTheirText() {
        bind()
        // Each key commits its label text literally except space, so comma, space and period give
        // ", .".
        key(",").performClick(); key("spațiu").performClick(); key(".").performClick()
        assertEquals(", .", field.text.toString())
    }

    @Test fun backspaceDeletesOneHeldAndSelection() {
        bind()
        field.setText("abcdefghij"); field.setSelection(10)
        touch("⌫", MotionEvent.ACTION_DOWN); touch("⌫", MotionEvent.ACTION_UP); idle()
        assertEquals("abcdefghi", field.text.toString())
        touch("⌫", MotionEvent.ACTION_DOWN)
        // Holding deletes four characters in 520 ms, taking "abcdefghi" down to "abcde".
        shadowOf(Looper.getMainLooper()).idleFor(520, TimeUnit.MILLISECONDS)  // 1 + la 400 ms + la 460 și 520 ms
        touch("⌫", MotionEvent.ACTION_UP); shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("abcde", field.text.toString())
        field.setSelection(1, 4)
        // With characters 1 to 4 selected, a single press removes "bcd" from "abcde", leaving
        // "ae".
        touch("⌫", MotionEvent.ACTION_DOWN); touch("⌫", MotionEvent.ACTION_UP); idle()
        assertEquals("ae", field.text.toString())
    }

    @Test fun enterRunsEditorActionElseSendsEnter() {
        bind()
        key("⏎").performClick(); idle()
        assertEquals("\n", field.text.toString())
        var action = -1
        field.setSingleLine(); field.imeOptions = EditorInfo.IME_ACTION_SEND
        field.setOnEditorActionListener { _, a, _ -> action = a; true }
        // Rebinding is needed so the EditorInfo carries the new single-line and send options.
        bind()
        key("⏎").performClick(); idle()
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
    }

    /**
     * The picker opens only when switching back returns false; a long press always opens it.
     */
    @Test fun abcGoesBackElseOpensPickerLongPressPicker() {
        PreviousIme.previous = true
        key("ABC").performClick()
        assertEquals(0, Picker.shown)
        PreviousIme.previous = false
        key("ABC").performClick()
        assertEquals(1, Picker.shown)
        key("ABC").performLongClick()
        assertEquals(2, Picker.shown)
    }

    @Test fun passwordFieldRefusesDictation() {
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        bind()
        assertEquals("Nu dictez în câmpuri de parolă", status)
        val src = Source(ByteArray(3200))
        listen(src)
        assertEquals("Nu dictez în câmpuri de parolă", status)
        // Refusal happens before any recorder is created.
        assertEquals(null, src.rec)
    }

    @Test fun dictationTypesServerTextAfterSnippets() {
        val wav = File.createTempFile("vorbire", ".raw").apply { deleteOnExit() }
        ProcessBuilder("sh", "-c", "espeak-ng -v en-us --stdout 'hello world this is a test' | " +
            "sox -t wav - -r 16000 -c 1 -b 16 -e signed -t raw '$wav'").inheritIO().start().waitFor()
        // Trailing zero bytes are dropped and the file is rewritten, so the recogniser and the
        // dictation path both get the same bytes.
        val pcm = wav.readBytes().dropLastWhile { it == 0.toByte() }.toByteArray().also { wav.writeBytes(it) }
        val heard = ProcessBuilder("pocketsphinx_continuous", "-infile", "$wav", "-logfn", "/dev/null").start()
            .inputStream.bufferedReader().readText().split(Regex("\\s+")).filter { it.isNotEmpty() }
        assertTrue(heard.isNotEmpty())
        config(JSONObject().put("token", "t").put("styles", JSONObject().put("personal", "prietenos"))
            .put("snippets", JSONArray().put(JSONObject().put("trigger", heard[0]).put("text", "Salut"))))
        bind(EditorInfo().apply { packageName = "com.whatsapp" })
        field.setText("Bun"); field.setSelection(3)
        assertEquals(PrivetoIme.IDLE, withServer { dictate(pcm) })
        assertTrue(mic.level > 0f)
        val typed = heard.joinToString(" ").replace(Regex("\\b${heard[0]}\\b"), "Salut")
        // A space is inserted between the existing "Bun" and the dictated text.
        assertEquals("Bun $typed", field.text.toString())
        val h = JSONArray(Store.prefs(app).getString("history", null)).getJSONObject(0)
        assertEquals(typed, h.getString("text"))
        assertEquals("com.whatsapp", h.getString("app"))
        // Dictation.seconds divides bytes by 32000 (16000 samples/s × 2 bytes), e.g. 16000 bytes
        // give 0.5 s.
        assertEquals(pcm.size / 32000.0, h.getDouble("secs"), 1e-9)
    }

    @Test fun dictationErrors() {
        bind()
        // Nothing listens on port 1, so the request fails and the network error status is shown.
        Dictation.server = "http://127.0.0.1:1/"
        assertEquals("Nu merge acum. Verifică internetul.", dictate(ByteArray(3200)))
        // 16000 zero bytes are half a second of silence, and the server's answer for them leaves
        // the field empty.
        assertEquals("N-am auzit nimic", withServer { dictate(ByteArray(16000)) })
        assertEquals("", field.text.toString())
        config(JSONObject().put("blocked", "Abonamentul a expirat"))
        val src = Source(ByteArray(3200))
        listen(src)
        assertEquals("Abonamentul a expirat", status)
        assertEquals(null, src.rec)
    }

    @Test fun insertAddsSpaceOnlyWhereNeeded() {
        bind()
        // insert is private, so it is reached through reflection.
        val insert = PrivetoIme::class.java.getDeclaredMethod("insert", String::class.java).apply { isAccessible = true }
        field.setText("Bun"); field.setSelection(3)
        // A space goes between "Bun" and "ziua" but not before ", da", and none is added after the
        // trailing space of "! ".
        insert.invoke(ime, "ziua"); insert.invoke(ime, ", da"); insert.invoke(ime, "! ")
        insert.invoke(ime, "gata")
        assertEquals("Bun ziua, da! gata", field.text.toString())
    }

    @Test fun leavingTheFieldCancelsRecording() {
        bind()
        // 320000 bytes read 3200 at a time with a 20 ms pause give about 100 reads, roughly 2 s,
        // so recording is still running when the view closes.
        val src = Source(ByteArray(320_000), pause = 20)
        listen(src)
        assertEquals("listening", mic.mode)
        until { src.pos > 0 }
        ime.onFinishInputView(true)
        val read = src.pos
        Thread.sleep(100)
        // An unchanged pos after 100 ms shows the reading thread has stopped.
        assertEquals(read, src.pos)
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, src.rec!!.recordingState)
        assertEquals("idle", mic.mode)
        assertEquals(PrivetoIme.IDLE, status)
    }

    @Test fun withoutPermissionOpensTheLauncher() {
        mic.performClick()
        assertEquals("Deschid Priveto ca să permiți microfonul", status)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val launcher = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(launcher).lastRequestedPermission.requestedPermissions.toList())
    }

    @Implements(InputMethodService::class)
    class PreviousIme {
        /**
         * Returns the flag the test sets, which decides whether the ABC key falls back to the
         * picker.
         */
        @Implementation fun switchToPreviousInputMethod() = previous
        companion object { var previous = false }
    }

    @Implements(InputMethodManager::class)
    class Picker : ShadowInputMethodManager() {
        /**
         * Counts calls instead of showing a dialog.
         */
        @Implementation fun showInputMethodPicker() { shown++ }
        companion object { var shown = 0 }
    }
}
