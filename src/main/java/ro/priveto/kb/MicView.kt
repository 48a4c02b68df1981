/*
 * Draws a round microphone button that changes with mode: an accent disc with a microphone glyph
 * when idle, a red disc with a pulsing halo and a stop square while listening, and a spinning arc
 * while working. Setting mode or level redraws the view, and each working frame requests the next.
 */
package ro.priveto.kb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Buton microfon animat, desenat pe canvas (idle / ascultă / lucrează). */
class MicView(c: Context, private val accent: Int) : View(c) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val red = Color.parseColor("#ef4444")
    var mode = "idle"            // idle | listening | working
        set(v) { field = v; invalidate() }
    var level = 0f               // nivel audio (VU-metru)
        set(v) { field = v; invalidate() }
    private var spin = 0f

    override fun onDraw(cv: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // Radius is 66% of half the smaller side, so a 200×300 view gives r = 66.
        val r = minOf(width, height) / 2f * 0.66f
        // Reset to FILL every frame because the working and idle branches leave the paint in
        // STROKE.
        p.style = Paint.Style.FILL
        if (mode == "listening") {                       // halou care pulsează după nivel
            p.color = red; p.alpha = 60
            // The halo saturates once level reaches 1/9; level 0.05 gives r × 1.189, and the
            // maximum is r × 1.42.
            cv.drawCircle(cx, cy, r * (1f + 0.42f * minOf(1f, level * 9f)), p)
        }
        // Alpha must be restored here because the halo left it at 60.
        p.alpha = 255; p.color = if (mode == "listening") red else accent
        cv.drawCircle(cx, cy, r, p)
        p.color = Color.WHITE
        when {
            mode == "working" -> {                       // arc care se învârte
                p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.12f; p.strokeCap = Paint.Cap.ROUND
                val a = r * 0.45f
                cv.drawArc(RectF(cx - a, cy - a, cx + a, cy + a), spin, 270f, false, p)
                // The arc moves 10° per frame and keeps animating only while mode stays "working".
                spin = (spin + 10f) % 360f; postInvalidateOnAnimation()
            }
            mode == "listening" -> {                     // stop — pătrat
                val s2 = r * 0.34f
                cv.drawRoundRect(cx - s2, cy - s2, cx + s2, cy + s2, s2 * 0.25f, s2 * 0.25f, p)
            }
            else -> {                                    // mic — capsulă + cupă + pied
                val w = r * 0.2f; val h = r * 0.4f; val top = cy - h; val bot = cy + 0.3f * h
                cv.drawRoundRect(cx - w, top, cx + w, bot, w, w, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.08f; p.strokeCap = Paint.Cap.ROUND
                val cup = w * 1.75f; val lo = cy + 0.6f * h
                cv.drawArc(RectF(cx - cup, cy - 0.7f * h, cx + cup, lo), 10f, 160f, false, p)
                cv.drawLine(cx, lo, cx, cy + h * 0.88f, p)
            }
        }
    }
}
