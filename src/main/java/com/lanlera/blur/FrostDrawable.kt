/*
 * The frosted panel behind the overlay: a pale veil whose opacity follows the thickness (1–50; 50
 * covers fully), rounded, round or square-cornered, with an optional light edge. Its outline
 * follows the same shape, so a view clipping to it clips the photo too. Plain drawing only: the
 * apps below are not really blurred.
 */
package com.lanlera.blur

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class FrostDrawable(private val density: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = density; color = Color.argb(170, 255, 255, 255) }
    private var thickness = 30
    private var circle = false
    private var square = false
    private var edge = true
    private var alpha = 255

    fun setThickness(v: Int) { thickness = v.coerceIn(1, 50) }
    fun setCircle(on: Boolean) { circle = on }
    fun setSquare(on: Boolean) { square = on }
    fun setEdge(on: Boolean) { edge = on }

    private fun radius() = if (square) 0f else 18 * density

    override fun draw(c: Canvas) {
        val r = RectF(bounds)
        // For example, thickness 1 gives alpha 63 and 50 gives 255 (at full drawable alpha).
        fill.color = Color.argb((60 + thickness * 39 / 10) * alpha / 255, 222, 228, 238)
        if (circle) c.drawOval(r, fill) else c.drawRoundRect(r, radius(), radius(), fill)
        if (!edge) return
        r.inset(density / 2, density / 2)
        if (circle) c.drawOval(r, line) else c.drawRoundRect(r, radius(), radius(), line)
    }

    override fun getOutline(o: Outline) {
        if (circle) o.setOval(bounds) else o.setRoundRect(bounds, radius())
    }

    override fun setAlpha(a: Int) { alpha = a }
    override fun setColorFilter(f: ColorFilter?) { fill.colorFilter = f }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
