/*
 * A small gold glyph for the overlay's bar: four corners pointing out (go full screen), or pointing
 * in after setCollapse(true) (leave full screen).
 */
package com.lanlera.blur

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class FullIcon(ctx: Context) : View(ctx) {
    private val d = resources.displayMetrics.density
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.2f * d; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        color = Color.parseColor("#F5C542")
    }
    private var collapse = false

    init { contentDescription = "Layar penuh" }

    fun setCollapse(on: Boolean) {
        if (on == collapse) return
        collapse = on; contentDescription = if (on) "Keluar layar penuh" else "Layar penuh"; invalidate()
    }

    override fun onDraw(c: Canvas) {
        val s = minOf(width, height) * 0.5f; val l = (width - s) / 2; val t = (height - s) / 2; val k = s * 0.38f
        val p = Path()
        // Each corner of the square: its point, and the two arm ends pointing along its sides.
        for ((cx, cy) in listOf(l to t, l + s to t, l to t + s, l + s to t + s)) {
            val sx = if (cx == l) 1 else -1; val sy = if (cy == t) 1 else -1
            // Collapsed, the corner's point moves inward by k, so its arms point back outward.
            val px = if (collapse) cx + sx * k else cx; val py = if (collapse) cy + sy * k else cy
            val ax = if (collapse) -sx else sx; val ay = if (collapse) -sy else sy
            p.moveTo(px + ax * k, py); p.lineTo(px, py); p.lineTo(px, py + ay * k)
        }
        c.drawPath(p, pen)
    }
}
