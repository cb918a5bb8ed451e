/*
 * A custom View that shows a bitmap through a pan-and-zoom matrix behind a square crop window, and
 * exports the part of the image inside that square. Touch events go to a pinch detector and a
 * scroll detector, and both add transforms to the shared image matrix. When a finger lifts,
 * correctImageBounds rescales and shifts the image so it covers the square again. onMeasure sizes
 * the view from its width and places the square. onDraw paints the transformed bitmap, the
 * square's outline, and a cached dimming overlay with a transparent hole over the square.
 */
package com.dratebex.smsquotes.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import org.jetbrains.anko.dip

class CropImageView : View {
    private val mMaskPaint = Paint()
    private val outlinePaint = Paint()

    private var mTargetWidth = 0
    private var mTargetHeight = 0
    private var mBitmap: Bitmap? = null

    private var mRotate = 0

    /**
     * Cached overlay, built lazily on the first draw. onSizeChanged clears it so the next draw
     * rebuilds it at the new view size.
     */
    private var mBackgroundWithMask: Bitmap? = null
    /**
     * Crop square in view coordinates. setSquare sets its right and bottom edges, and onMeasure
     * sets its position.
     */
    private var mCropSquareRect: Rect? = null

    private var mOutlineWidth = 0f
    /**
     * Maps bitmap pixels to view pixels. Gestures, bounds correction, drawing and export all read
     * or change this one matrix.
     */
    private var mImageMatrix: Matrix? = null
    private var mScaleDetector: ScaleGestureDetector? = null
    private var mDetector: GestureDetector? = null
    /**
     * Pinch focus from the previous scale event, so each onScale can pan by how far the fingers'
     * midpoint moved.
     */
    private var mLastFocusX = 0f
    private var mLastFocusY = 0f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        mCropSquareRect = Rect()
        mImageMatrix = Matrix()
        outlinePaint.style = Paint.Style.STROKE
        outlinePaint.isAntiAlias = true

        mMaskPaint.setARGB(125, 50, 50, 50)
        mOutlineWidth = context.dip(OUTLINE_DP).toFloat()
        outlinePaint.strokeWidth = mOutlineWidth
        outlinePaint.color = OUTLINE_STROKE_COLOR

        mScaleDetector = ScaleGestureDetector(context,
                object : ScaleGestureDetector.OnScaleGestureListener {
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        if (mBitmap != null) {
                            val transformationMatrix = Matrix()
                            val focusX = detector.getFocusX()
                            val focusY = detector.getFocusY()
                            // Clamps each step's factor to the range 0.1 to 10.
                            val scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 10.0f))
                            transformationMatrix.postTranslate(-focusX, -focusY)
                            transformationMatrix.postScale(scaleFactor, scaleFactor)

                            // Moving the focus to the origin, scaling, then moving it back plus
                            // the focus shift makes the pinch pan as well. Example: with factor 1
                            // and the focus moving from (100,100) to (110,100), the net effect is
                            // a 10 px shift right.
                            val focusShiftX = focusX - mLastFocusX
                            val focusShiftY = focusY - mLastFocusY
                            transformationMatrix.postTranslate(focusX + focusShiftX, focusY + focusShiftY)
                            mImageMatrix!!.postConcat(transformationMatrix)
                            mLastFocusX = focusX
                            mLastFocusY = focusY
                            invalidate()
                        }
                        return true
                    }

                    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                        if (mBitmap != null) {
                            // Seeds the last focus so the first onScale of a gesture adds no pan.
                            mLastFocusX = detector.getFocusX()
                            mLastFocusY = detector.getFocusY()
                        }
                        return true
                    }

                    override fun onScaleEnd(detector: ScaleGestureDetector) {}
                })

        mDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (mBitmap != null) {
                    // The scroll distance is the previous position minus the current one, so
                    // negating it makes the image follow the finger.
                    mImageMatrix!!.postTranslate(-distanceX, -distanceY)
                    invalidate()
                }
                return true
            }
        })

    }

    protected override fun onDraw(canvas: Canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap!!, mImageMatrix!!, null)
            canvas.drawRect(mCropSquareRect!!, outlinePaint)
            // The overlay is drawn last so it dims everything outside the square, including the
            // part of the centred outline stroke that lies outside.
            makeBackgroundWithMask()
            canvas.drawBitmap(mBackgroundWithMask!!, 0f, 0f, null)
        }
    }

    private fun makeBackgroundWithMask() {
        if (mBackgroundWithMask == null) {
            val bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvasBg = Canvas(bgBitmap)
            canvasBg.drawRect(0f, 0f, width.toFloat(), height.toFloat(), mMaskPaint)
            val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = getMask(canvas)
            // An opaque square is drawn first. SRC_OUT then keeps the grey layer only where this
            // destination is transparent, so the overlay is translucent grey except for a clear
            // square.
            canvas.drawRect(mCropSquareRect!!, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
            canvas.drawBitmap(bgBitmap, 0f, 0f, paint)
            mBackgroundWithMask = output
        }
    }

    private fun getMask(canvas: Canvas): Paint {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true

        // Clears the target to fully transparent. Only the paint's alpha matters to the SRC_OUT
        // step, so the red colour never shows.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.RED
        return paint
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec is passed for both dimensions, so the view is measured square at its own
        // width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)

        // TODO Non square image crop view don't follow
        val targetWidth = parentWidth
        val targetHeight = targetWidth

        setSquare(targetWidth, targetHeight)

        // left works out to 0 on every pass, because width() equals the width stored by setSquare.
        // Example: a 1080 px wide parent gives a square of (0, 0, 1080, 1080).
        mCropSquareRect!!.top = 0
        mCropSquareRect!!.left = parentWidth / 2 - mCropSquareRect!!.width() / 2
        mCropSquareRect!!.bottom = mTargetHeight + mCropSquareRect!!.top
        mCropSquareRect!!.right = mTargetWidth + mCropSquareRect!!.left
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event reaches both detectors, so one gesture can pinch and scroll at the same
        // time.
        mScaleDetector!!.onTouchEvent(event)
        mDetector!!.onTouchEvent(event)
        when (event.action and MotionEvent.ACTION_MASK) {
            // Snapping happens only when a pointer goes up or the gesture is cancelled, not while
            // fingers are moving.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> if (mBitmap != null) {
                correctImageBounds()
            }
        }
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true
    }

    fun correctImageOnLoad() {
        val scale: Float
        // The scale comes from the screen size, not the view size. With the square from onMeasure,
        // width equals height, so the height branch runs and correctImageBounds then fixes the
        // coverage.
        if (mCropSquareRect!!.width() > mCropSquareRect!!.height()) {
            scale = context.resources.displayMetrics.widthPixels.toFloat() / mBitmap!!.width
        } else {
            scale = context.resources.displayMetrics.heightPixels.toFloat() / mBitmap!!.height
        }

        // These steps are added to whatever the matrix already holds. The 10 px offset comes
        // before the scale, so it ends up multiplied by the scale.
        mImageMatrix!!.postTranslate(10f, 10f)
        mImageMatrix!!.postScale(scale, scale)

        invalidate()
        correctImageBounds()
    }


    /**
     * Snaps the image so it covers the crop square. The minimum scale is applied first, and the
     * shifts are worked out from the matrix values read after it.
     */
    private fun correctImageBounds() {
        var pyNew = 0f
        var pxNew = 0f
        var xc = true
        var yc = true
        val f = FloatArray(9)
        mImageMatrix!!.getValues(f)
        // The shorter bitmap side must span the crop square. Example: a 500 px wide portrait
        // bitmap at scale 0.8 is 400 px wide; for a 600 px crop, it is scaled by 1.5. Square
        // bitmaps take neither branch.
        val scaledWidth = f[Matrix.MSCALE_X] * mBitmap!!.width
        // Only uniform scales and translations are ever added to the matrix, so MSCALE_X is the
        // scale on both axes.
        val scaledHeight = f[Matrix.MSCALE_X] * mBitmap!!.height
        if (mBitmap!!.height > mBitmap!!.width && scaledWidth < mCropSquareRect!!.width()) {
            val scale = mCropSquareRect!!.width() / scaledWidth
            mImageMatrix!!.postScale(scale, scale, 0f, 0f)
        } else if (mBitmap!!.width > mBitmap!!.height && scaledHeight < mCropSquareRect!!.height()) {
            val scale = mCropSquareRect!!.height() / scaledHeight
            mImageMatrix!!.postScale(scale, scale, 0f, 0f)
        }
        // Values are re-read because the scaling above changes both the scale and the translation
        // entries.
        mImageMatrix!!.getValues(f)
        val s = f[Matrix.MSCALE_X]
        val px = f[Matrix.MTRANS_X]
        val py = f[Matrix.MTRANS_Y]
        val sy = s * mBitmap!!.height
        val sx = s * mBitmap!!.width
        // An image edge that sits inside the square is pulled back to that square edge. Example: a
        // left edge at px = 30 with the square's left at 0 gives pxNew = -30.
        if (px > mCropSquareRect!!.left) {
            pxNew = mCropSquareRect!!.left - px
        } else if (px + sx < mCropSquareRect!!.right) {
            pxNew = mCropSquareRect!!.right - (px + sx)
        } else {
            xc = false
        }
        if (py > mCropSquareRect!!.top) {
            pyNew = mCropSquareRect!!.top - py
        } else if (py + sy < mCropSquareRect!!.bottom) {
            pyNew = mCropSquareRect!!.bottom - (py + sy)
        } else {
            yc = false
        }

        // Translates and redraws only when at least one axis needed a shift.
        if (xc || yc) {
            mImageMatrix!!.postTranslate(pxNew, pyNew)
            invalidate()
        }
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mBackgroundWithMask = null
    }

    private fun makeExportBitmap(bitmap: Bitmap): Bitmap {
        // Renders the image at its on-screen transform into a view-sized bitmap. Areas the image
        // does not cover stay transparent.
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        canvas.drawBitmap(bitmap, mImageMatrix!!, null)

        // Cuts out the crop square, then recycles the full-size intermediate bitmap.
        val finalBitmap = Bitmap.createBitmap(output, mCropSquareRect!!.left, mCropSquareRect!!.top,
                mCropSquareRect!!.width(), mCropSquareRect!!.height())
        output.recycle()
        return finalBitmap

    }

    fun getCropBitmap(): Bitmap {
        return makeExportBitmap(mBitmap!!)
    }

    fun setImageBitmap(bitmap: Bitmap) {
        mBitmap = bitmap
        correctImageOnLoad()
    }

    fun setSquare(width: Int, height: Int) {
        mTargetWidth = width
        mTargetHeight = height
        mCropSquareRect!!.right = width
        mCropSquareRect!!.bottom = height
    }

    fun recycle() {
        // mBitmap is cleared only when it was not already recycled.
        if (!mBitmap!!.isRecycled) {
            mBitmap!!.recycle()
            mBitmap = null
        }
    }

    fun rotateLeft() {
        val mtx = Matrix()
        mtx.postRotate(-90f)
        // Rotation builds a new bitmap with its width and height swapped, but leaves the matrix as
        // it is. The bounds are then corrected, because the new shape may no longer cover the
        // square.
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap!!.getWidth(), mBitmap!!.getHeight(), mtx, true)
        correctImageBounds()
        invalidate()
    }

    fun rotateRight() {
        val mtx = Matrix()
        mtx.postRotate(90f)
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap!!.getWidth(), mBitmap!!.getHeight(), mtx, true)
        correctImageBounds()
        invalidate()
    }

    companion object {
        /**
         * The outline width is in dp and is converted to pixels in init.
         */
        private var OUTLINE_DP = 2F
        private var OUTLINE_STROKE_COLOR = 0xFFF44336.toInt()
    }
}
