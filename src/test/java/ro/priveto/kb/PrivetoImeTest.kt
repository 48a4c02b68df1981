package ro.priveto.kb

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivetoImeTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup()
    private val field = EditText(act.get()).also { act.get().setContentView(it); it.requestFocus(); act.windowFocusChanged(true) }
    private val ime = Robolectric.buildService(PrivetoIme::class.java).create().get()
    private val root = ime.onCreateInputView() as LinearLayout

    private fun bind(info: EditorInfo = EditorInfo()) {
        val ic = field.onCreateInputConnection(info)
        InputMethodService::class.java.getDeclaredMethod("doStartInput", InputConnection::class.java,
            EditorInfo::class.java, Boolean::class.javaPrimitiveType).apply { isAccessible = true }.invoke(ime, ic, info, false)
    }
    private fun key(label: String) = (root.getChildAt(2) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) as TextView }.first { it.text == label } }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun keys() {
        bind()
        key(",").performClick(); key("spațiu").performClick(); key(".").performClick()
        assertEquals(", .", field.text.toString())
    }
}
