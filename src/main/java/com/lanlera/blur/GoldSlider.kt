/*
 * Draws a horizontal slider that picks an integer between min and max, with a gold filled track
 * and a ringed thumb. Touching and dragging maps the finger's x to a value and reports each change
 * through onChange. Lifting or cancelling reports the final value through onRelease.
 */
package com.lanlera.blur

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class GoldSlider(ctx: Context) : View(ctx) {
    private val d = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeWidth = 4 * d }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * d; color = Color.parseColor("#050A1C") }
    private val gold = Color.parseColor("#F5C542")

    var min = 1; var max = 50
    /**
     * The setter clamps to min..max and redraws.
     */
    var value = 14
        set(v) { field = v.coerceIn(min, max); invalidate() }
    var onChange: ((Int) -> Unit)? = null
    var onRelease: ((Int) -> Unit)? = null

    /**
     * The software layer lets the thumb's shadow layer render on a drawn circle.
     */
    init { contentDescription = "Ketebalan blur"; setLayerType(LAYER_TYPE_SOFTWARE, null) }

    /**
     * The inset keeps the 9dp thumb and its ring inside the view at both ends.
     */
    private fun pad() = 11 * d
    override fun onDraw(c: Canvas) {
        val y = height / 2f
        val x0 = pad(); val x1 = width - pad()
        // For example, min 1, max 50 and value 14 give f = 13/49 ≈ 0.265.
        val f = (value - min).toFloat() / (max - min)
        val tx = x0 + f * (x1 - x0)
        track.color = Color.argb(110, 255, 255, 255)
        c.drawLine(x0, y, x1, y, track)
        track.color = gold
        c.drawLine(x0, y, tx, y, track)
        thumb.color = gold
        thumb.setShadowLayer(4 * d, 0f, 0f, Color.argb(160, 245, 197, 66))
        c.drawCircle(tx, y, 9 * d, thumb)
        thumb.clearShadowLayer()
        c.drawCircle(tx, y, 9 * d, ring)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x0 = pad(); val x1 = width - pad()
        when (e.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // This stops a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val f = ((e.x - x0) / (x1 - x0)).coerceIn(0f, 1f)
                // For example, a touch halfway along gives 1 + 0.5 × 49 = 25.5, which rounds to
                // 26.
                val v = (min + f * (max - min)).roundToInt()
                // onChange fires only when the rounded value changes, so movement within one step
                // stays silent.
                if (v != value) { value = v; onChange?.invoke(v) }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { onRelease?.invoke(value); return true }
        }
        return true
    }
}
