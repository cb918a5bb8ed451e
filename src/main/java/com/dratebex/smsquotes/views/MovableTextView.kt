/*
 * Draws a multi-line quote that the user can drag with one finger. Touch events move the active
 * pointer's position deltas into data.translateX/Y and request a redraw. onDraw then builds a
 * paint from data's styling, lays the quote out at data.boxWidth and draws it at that offset, with
 * an optional outline. The data object is the only state that drawing and dragging share.
 */
package com.dratebex.smsquotes.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import org.jetbrains.anko.px2sp
import java.io.File

class MovableTextView : View {
    var data: MovableTextViewData = MovableTextViewData()

// VARIABLES FOR MOVING
    val INVALID_POINTER_ID = -1
    /**
     * Holds the id of the pointer that drives the drag. After a cancel, findPointerIndex finds no
     * index for it, so later moves are ignored.
     */
    var mActivePointerId = INVALID_POINTER_ID

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    fun init() {
        // The box spans the screen width in pixels, and the font size starts at a third of it. For
        // example, 1080 gives 360.
        data.boxWidth = context.resources.displayMetrics.widthPixels
        data.fontSize = data.boxWidth/3
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val x = ev.x
                val y = ev.y

                // The start point is recorded so the first move is measured from touch-down and
                // not from an earlier gesture.
                data.mLastTouchX = x
                data.mLastTouchY = y
                mActivePointerId = ev.getPointerId(0)
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerIndex = ev.findPointerIndex(mActivePointerId)


                // The index is -1 when the active pointer is not in this event.
                if(pointerIndex > -1) {
                    val x = ev.getX(pointerIndex)
                    val y = ev.getY(pointerIndex)

                    // Calculate the distance moved
                    val dx = x - data.mLastTouchX
                    val dy = y - data.mLastTouchY

                    // Move the object
                    data.translateX += dx
                    data.translateY += dy

                    // Saving the current point makes each delta incremental. A finger going from x
                    // 100 to 130 shifts the text by 30.
                    data.mLastTouchX = x
                    data.mLastTouchY = y

                    invalidate()
                }

            }

            MotionEvent.ACTION_CANCEL -> {
                mActivePointerId = INVALID_POINTER_ID
            }

            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = action.and(MotionEvent.ACTION_POINTER_INDEX_MASK).shr(MotionEvent.ACTION_POINTER_INDEX_SHIFT)

                val pointerId = ev.getPointerId(pointerIndex)
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    val newPointerIndex = if (pointerIndex == 0) 1 else 0
                    // The other of the first two pointers takes over. The last point is reset to
                    // its position so the text does not jump by the gap between fingers.
                    data.mLastTouchX = ev.getX(newPointerIndex)
                    data.mLastTouchY = ev.getY(newPointerIndex)
                    mActivePointerId = ev.getPointerId(newPointerIndex)
                }
            }
        }
        // Consuming every event keeps the move events of this gesture coming here.
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        val paint = TextPaint()
        paint.isAntiAlias = true
        // fontSize passes through px2sp before use as textSize.
        paint.textSize = context.px2sp(data.fontSize).toFloat()
        paint.color = data.textColor
        paint.alpha = data.textAlpha

        if(data.isBold) {
            paint.isFakeBoldText = true
        }

        if(data.isItalic) {
            paint.textSkewX = -0.25f
        }

        // An empty path keeps the default typeface. Otherwise the font is loaded from file on
        // every draw.
        if(data.fontPath != "") {
            paint.typeface = Typeface.createFromFile(File(data.fontPath))
        }

        // The stroke copies the fill settings before the shadow is added, so the outline has no
        // shadow.
        val pStroke = TextPaint(paint)
        pStroke.color = data.strokeColor
        pStroke.style = Paint.Style.STROKE
        pStroke.strokeWidth = data.strokeSize


        if(data.shadowRadius > 0) {
            paint.setShadowLayer(data.shadowRadius, data.shadowDx, data.shadowDy, data.shadowColor)
        }

        canvas!!.save()
        val textLayout = DynamicLayout(data.quote,
                paint, data.boxWidth
                , alignment
                , data.lineSpacing, 0f, false)

        // Centering happens once and is then cleared. With a view height of 1000 and a layout
        // height of 200, translateY becomes 400.
        if(data.centerText) {
            data.centerText = false
            data.translateY = measuredHeight/2f - textLayout.height/2f
        }

        canvas.translate(data.translateX, data.translateY)
        textLayout.draw(canvas)

        // The outline is drawn after the fill, so it lies on top.
        if(data.strokeSize > 0) {
            val textLayoutStroke = DynamicLayout(data.quote,
                    pStroke, data.boxWidth
                    , alignment
                    , data.lineSpacing, 0f, false)
            textLayoutStroke.draw(canvas)
        }
        canvas.restore()
    }

    /**
     * A value of 0 centers, 1 is normal, and any other value is opposite.
     */
    val alignment: Layout.Alignment
        get() = if (data.alignment == 0)
            Layout.Alignment.ALIGN_CENTER
        else if (data.alignment == 1)
            Layout.Alignment.ALIGN_NORMAL
        else Layout.Alignment.ALIGN_OPPOSITE
}
