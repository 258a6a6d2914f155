/*
 * Draws a filled rounded rectangle behind the text, using the color resource and alpha set through
 * setColor, then lets TextView draw the text on top. The color is stored as a resource id and
 * resolved on every draw. setColor only changes state, so a new color shows on the next redraw.
 */
package com.quamevan.timetable.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.quamevan.timetable.R

class ColorfulTextView(context: Context) : TextView(context) {
    /**
     * Holds a color resource id, not a resolved color value.
     */
    private var color = R.color.transparent
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var alpha = 0
    private val cornerSize = 15

    fun setColor(color: Int, alpha: Int) {
        this.color = color
        this.alpha = alpha
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.TRANSPARENT
        paint.strokeWidth = 1f
        canvas.drawLine(0f, 0f, 10f, 0f, paint)
        canvas.drawLine(0f, 0f, 0f, 10f, paint)
        canvas.drawLine((width - 10).toFloat(), 0f, width.toFloat(), 0f, paint)
        canvas.drawLine(width.toFloat(), 0f, width.toFloat(), 10f, paint)
        canvas.drawLine(0f, (height - 10).toFloat(), 0f, height.toFloat(), paint)
        canvas.drawLine(0f, height.toFloat(), 10f, height.toFloat(), paint)
        canvas.drawLine((width - 10).toFloat(), height.toFloat(), width.toFloat(), height.toFloat(), paint)
        canvas.drawLine(width.toFloat(), height.toFloat(), width.toFloat(), (height - 10).toFloat(), paint)
        paint.isAntiAlias = true
        paint.color = ContextCompat.getColor(context, color)
        // Alpha is applied only for a non-default color, so with the default resource the paint
        // keeps the alpha that getColor resolved.
        if (color != R.color.transparent) {
            paint.alpha = alpha
        }
        // Fills the measured bounds with 15-pixel corner radii on both axes, and is drawn before
        // super.onDraw so the text stays above it.
        canvas.drawRoundRect(RectF(0f, 0f,
                measuredWidth.toFloat(), measuredHeight.toFloat()),
                cornerSize.toFloat(), cornerSize.toFloat(),
                paint)
        super.onDraw(canvas)
    }
}
