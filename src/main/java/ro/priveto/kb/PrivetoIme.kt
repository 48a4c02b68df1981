/*
 * An input method whose view has a status line, a large microphone button and one row of editing
 * keys. Dictation moves a string state from idle to listening in start, to working in stop, and
 * back to idle once a worker thread posts the transcribed text to the main thread. The mic view
 * and the status line follow that state, and the microphone level is sent to the view while
 * listening. The views are built in onCreateInputView, and every later call reaches them through
 * nullable fields. The dictation object, the state and the pending status reset are changed only
 * on the main thread.
 */
package ro.priveto.kb

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Tastatura mică cu un buton mare de microfon.
 *
 * Stări: idle, listening, working.
 */
class PrivetoIme : InputMethodService() {

    /**
     * Level callbacks, worker results, the backspace repeat and status resets are all posted here,
     * so views and state change only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null only between a successful start and the matching stop or cancel.
     */
    private var dict: Dictation? = null

    private var mic: MicView? = null
    private var status: TextView? = null
    /**
     * One of "idle", "listening" or "working". toggle ignores taps while "working".
     */
    private var state = "idle"
    /**
     * The reset queued by the last flash. setStatus removes it so an older timer cannot overwrite
     * a newer message.
     */
    private var resetStatus: Runnable? = null

    /**
     * Read again on each access, but the colours are fixed once, when the view is built.
     */
    private val dark get() =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /**
     * Converts dp to pixels and truncates the result, so at density 2.75, px(6) is 16.5, which
     * becomes 16.
     */
    private fun px(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreateInputView(): View {
        val bg = Color.parseColor(if (dark) "#15141a" else "#f4f1ea")
        val keyBg = Color.parseColor(if (dark) "#2b2934" else "#ffffff")
        val fg = Color.parseColor(if (dark) "#f1eff7" else "#1f1c17")
        val muted = Color.parseColor(if (dark) "#a29fb0" else "#706a5c")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
            setPadding(px(6), px(8), px(6), px(10))
            // Adaugă înălțimea barei de navigare la marginea de jos,
            // ca rândul de taste să nu fie acoperit.
            setOnApplyWindowInsetsListener { v, ins ->
                val nav = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ins.getInsets(WindowInsets.Type.navigationBars()).bottom
                else @Suppress("DEPRECATION") ins.systemWindowInsetBottom
                // The padding is rebuilt from the base values each time, so repeated inset passes
                // do not add up.
                v.setPadding(px(6), px(8), px(6), px(10) + nav)
                ins
            }
        }

        // Mesaj de stadiu deasupra microfonului.
        status = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(muted)
            textSize = 13f
            text = IDLE
        }
        root.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Butonul mare de microfon.
        mic = MicView(this, Color.parseColor(if (dark) "#9a82ff" else "#6d4aff")).apply {
            setOnClickListener { toggle() }
            contentDescription = "Dicteaza"
        }
        // Fixed height of 124dp, full width.
        root.addView(mic, LinearLayout.LayoutParams(MATCH_PARENT, px(124)))

        // Rândul de taste: schimbă tastatura, virgulă, spațiu,
        // punct, backspace, enter.
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Keys get zero width and share the row by weight. The weights sum to 9.1, so the space
        // key gets about 37% of the width.
        key(row, fg, keyBg, "ABC", 1.3f, 14f).apply {
            setOnClickListener { tap(it); switchKeyboard() }
            // Ținut apăsat: alegi tastatura.
            setOnLongClickListener { picker(); true }
        }
        key(row, fg, keyBg, ",", 0.9f).setOnClickListener { tap(it); commit(",") }
        key(row, fg, keyBg, "spațiu", 3.4f, 14f).setOnClickListener { tap(it); commit(" ") }
        key(row, fg, keyBg, ".", 0.9f).setOnClickListener { tap(it); commit(".") }
        // Consuming every touch event means this key never gets a click. Holding it deletes once
        // at once, again after 400 ms, then every 60 ms until the finger lifts.
        key(row, fg, keyBg, "⌫", 1.3f).setOnTouchListener(object : View.OnTouchListener {
            // Apăsat = șterge; ținut apăsat = continuă singur.
            val repeat = object : Runnable {
                override fun run() { backspace(); main.postDelayed(this, 60) }
            }
            override fun onTouch(v: View, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        tap(v); backspace(); main.postDelayed(repeat, 400)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        main.removeCallbacks(repeat)
                }
                return true
            }
        })
        key(row, fg, keyBg, "⏎", 1.3f).setOnClickListener { tap(it); enter() }
        root.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return root
    }

    /**
     * Adds a 46dp weighted key with 3dp side margins to the row and returns it, so the caller can
     * attach a listener.
     */
    private fun key(
        row: LinearLayout, fg: Int, keyBg: Int, label: String, weight: Float,
        size: Float = 17f,
    ): TextView {
        val v = TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = size
            setTextColor(fg)
            background = GradientDrawable().apply {
                cornerRadius = px(8).toFloat()
                setColor(keyBg)
            }
        }
        row.addView(v, LinearLayout.LayoutParams(0, px(46), weight).apply {
            setMargins(px(3), 0, px(3), 0)
        })
        return v
    }

    /**
     * The status changes only when idle, so a listening or working message is kept across fields.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // În câmpurile cu parolă nu se dictează.
        if (state == "idle") setStatus(if (isPassword(info)) "Nu dictez în câmpuri de parolă" else IDLE)
    }

    /**
     * Only a listening session is cancelled. A working one goes on, and its text is inserted into
     * whatever connection is current when it posts.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        if (state == "listening") { dict?.cancel(); dict = null; setState("idle"); setStatus(IDLE) }
    }

    private fun tap(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /**
     * With no editor info, returns false. Otherwise the field counts as a password if it is a text
     * field with one of three password variations or a number field with the password variation.
     */
    private fun isPassword(info: EditorInfo?): Boolean {
        val v = info?.inputType ?: return false
        val cls = v and InputType.TYPE_MASK_CLASS
        val variation = v and InputType.TYPE_MASK_VARIATION
        return (cls == InputType.TYPE_CLASS_TEXT && (
            variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
            cls == InputType.TYPE_CLASS_NUMBER &&
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    // MARK: - Dictarea ------------------------------------------------

    private fun toggle() {
        when (state) {
            "listening" -> stop()
            "idle" -> start()
        }
    }

    /**
     * Checks run in order: record permission, password field, then a non-empty "blocked" value
     * from the config. Each failure flashes a message and leaves the state idle.
     */
    private fun start() {
        mic?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            flash("Deschid Priveto ca să permiți microfonul")
            // If the package has no launch intent, only the message is shown.
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        if (isPassword(currentInputEditorInfo)) {
            flash("Nu dictez în câmpuri de parolă"); return
        }
        val cfg = Store.config(this)
        val blocked = cfg.optString("blocked")
        if (blocked.isNotEmpty()) { flash(blocked); return }

        // The package name of the editor's app, or empty if there is none, is passed to Txt.opts.
        val target = currentInputEditorInfo?.packageName.orEmpty()
        // The level callback may come from another thread, so it is posted to the main handler.
        val d = Dictation(Txt.opts(cfg, target), cfg.optString("token")) { level ->
            main.post { mic?.level = level }
        }
        // dict is set only after start returns true.
        if (!d.start()) { flash("Microfonul nu pornește"); return }
        dict = d
        setState("listening")
        setStatus("Te ascult. Apasă ca să termini.")
    }

    private fun stop() {
        val d = dict ?: return
        // Cleared before the worker starts, so a second stop returns at once instead of finishing
        // the same session twice.
        dict = null
        mic?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        setState("working")
        setStatus("Scriu...")
        val target = currentInputEditorInfo?.packageName.orEmpty()
        // finish and the shortcut step run here, and only the result is posted back to the main
        // thread.
        Thread {
            try {
                // Read before finish is called.
                val secs = d.seconds
                val text = Txt.aplicaScurtaturi(this, d.finish().trim())
                main.post {
                    setState("idle")
                    // Empty text flashes a message and nothing is inserted or added to history.
                    if (text.isEmpty()) { flash("N-am auzit nimic"); return@post }
                    insert(text)
                    // History is written even if insert found no input connection.
                    Store.addHistory(this, text, target, secs)
                    setStatus(IDLE)
                }
            } catch (_: Exception) {
                main.post { setState("idle"); flash("Nu merge acum. Verifică internetul.") }
            }
        }.start()
    }

    /**
     * Adds a space when the character before the cursor is not whitespace and the text does not
     * start with punctuation. After "salut", "ce faci" becomes " ce faci", but ", da" is left as
     * it is. Callers pass only non-empty text, which first() needs.
     */
    private fun insert(text: String) {
        val conn = currentInputConnection ?: return
        val before = conn.getTextBeforeCursor(1, 0)
        val prefix = if (before != null && before.isNotEmpty()
            && !before.last().isWhitespace() && text.first() !in ".,;:!?") " " else ""
        conn.commitText(prefix + text, 1)
    }

    private fun commit(s: String) { currentInputConnection?.commitText(s, 1) }

    /**
     * With a selection, committing "" replaces it. Otherwise a DEL key event deletes one
     * character.
     */
    private fun backspace() {
        val conn = currentInputConnection ?: return
        val selected = conn.getSelectedText(0)
        if (selected.isNullOrEmpty()) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        } else {
            // Dacă e text selectat, îl șterge.
            conn.commitText("", 1)
        }
    }

    /**
     * For example, IME_ACTION_SEARCH runs the search action. The no-enter flag, or an unspecified
     * or none action, sends a plain Enter key.
     */
    private fun enter() {
        val info = currentInputEditorInfo
        val action = (info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
        val noEnter = ((info?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
        if (noEnter || action == EditorInfo.IME_ACTION_NONE ||
            action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
        } else {
            currentInputConnection?.performEditorAction(action)
        }
    }

    /**
     * On Android 9 and later, this goes back to the previous keyboard. If there is none, or on
     * older versions, it opens the system picker.
     */
    private fun switchKeyboard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            switchToPreviousInputMethod()) return
        picker()
    }

    private fun picker() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
    }

    /**
     * The mic view gets the same mode string.
     */
    private fun setState(s: String) { state = s; mic?.mode = s }
    private fun setStatus(t: String) {
        resetStatus?.let { main.removeCallbacks(it) }
        status?.text = t
    }
    /**
     * After 3 s the status goes back to IDLE, but only if the state is still idle. A newer status
     * message cancels this reset.
     */
    private fun flash(t: String) {
        setStatus(t)
        val r = Runnable { if (state == "idle") status?.text = IDLE }
        main.postDelayed(r, 3000)
        resetStatus = r
    }

    companion object {
        /**
         * The default prompt, shown while idle.
         */
        const val IDLE = "Apasă și vorbește"
    }
}
