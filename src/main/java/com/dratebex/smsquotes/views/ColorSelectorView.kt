/*
 * Shows a horizontal strip of round base-colour buttons, with an optional transparent one first
 * and then one per colour-table row, and below it a table of nine shades of whichever base colour
 * is clicked. init inflates the layout and sets the view fields and pixel sizes before initColors
 * builds the strip, so those steps must come first. Clicking a base button marks it selected and
 * rebuilds the shade table. Clicking a shade or the transparent button reports to the Listener,
 * which is dereferenced with !!, so setListener must be called before any click.
 */
package com.dratebex.smsquotes.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow

import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.database.ColorTable
import com.dratebex.smsquotes.database.smsQuoteDatabase

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.dip

class ColorSelectorView : LinearLayout {

    lateinit var mTableLayout: TableLayout
    lateinit var mColorLinearLayout: LinearLayout
    lateinit var mHorizontalScrollView: HorizontalScrollView

    private var mListener: Listener? = null
    /**
     * Nine values, one per shade swatch in generateColors; index 5 also tints the base buttons.
     */
    private val alphaValues = intArrayOf(40, 70, 100, 130, 160, 185, 210, 230, 250)
    private var mImageDimension: Int = 0
    private var mPaddingPx: Int = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.view_color_selector, this)

        mTableLayout = findViewById(R.id.table_layout) as TableLayout
        mColorLinearLayout = findViewById(R.id.color_linear_layout) as LinearLayout
        mHorizontalScrollView = findViewById(R.id.horizontal_scroll_view) as HorizontalScrollView
        // Sizes come from dip so swatches keep the same physical size on every screen density;
        // every later button and bitmap reads them.
        mImageDimension = context.dip(32)
        mPaddingPx = context.dip(3)
        initColors()
    }

    /**
     * Clears the strip first, so calling this again does not duplicate buttons; the shade table is
     * left as it is.
     */
    fun initColors(includeTransparent: Boolean = true) {
        mColorLinearLayout.removeAllViews()
        if(includeTransparent) {
            createColorButtons(TransparentRGBColor(0, 0, 0))
        }

        context.smsQuoteDatabase.use {
            // Descending id order puts higher ids further left, right after the transparent
            // button.
            select(ColorTable.NAME.rep)
                    .orderBy(ColorTable.FIELD_ID.rep, SqlOrderDirection.DESC)
                    .exec {
                        parseList(object : RowParser<RGBColor>{
                            override fun parseRow(columns: Array<Any?>): RGBColor {
                                // Columns 1 to 3 are read as red, green and blue; SQLite integers
                                // arrive as Long, hence the cast before toInt.
                                return RGBColor(red = (columns[1] as Long).toInt(),
                                        green = (columns[2] as Long).toInt(),
                                        blue = (columns[3] as Long).toInt())
                            }
                        }).forEach {
                            createColorButtons(it)
                        }
                    }
        }
    }

    /**
     * Compares getColor() of each button's tag, then clicks the first match so the shade table and
     * listener follow the same path as a tap. It then scrolls to put the button near the middle:
     * left 300 px in a 400 px wide scroll view gives x = 100, and left 120 gives max(0, -80) = 0.
     * If nothing matches, the selection and scroll position stay unchanged.
     */
    fun setSelectedBaseColor(selectedBaseColor: Int) {
        for (i in 0..mColorLinearLayout.childCount - 1) {
            if ((mColorLinearLayout.getChildAt(i).tag as RGBColor).getColor() == selectedBaseColor) {
                mColorLinearLayout.getChildAt(i).performClick()
                var x = mColorLinearLayout.getChildAt(i).left
                x = Math.max(0, x - mHorizontalScrollView.width / 2)
                mHorizontalScrollView.scrollTo(x, 0)
                return
            }
        }
    }

    fun selectFirstItem() {
        // The transparent button is first when included; an empty strip selects nothing.
        mColorLinearLayout.getChildAt(0)?.performClick()
    }

    fun setListener(listener: Listener) {
        mListener = listener
    }

    private fun createColorButtons(color: RGBColor) {

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.rightMargin = mPaddingPx

        val item = ImageButton(context)
        item.layoutParams = params
        item.setPadding(5, 5, 5, 5)
        item.setBackgroundResource(R.drawable.color_circle_bg)
        item.minimumHeight = mImageDimension
        item.minimumWidth = mImageDimension
        item.setOnClickListener {
            val tempColor = it.tag as RGBColor
            // Clearing every button first keeps a single base colour selected before the shade
            // table is rebuilt or emptied.
            for (i in 0..mColorLinearLayout.childCount - 1) {
                mColorLinearLayout.getChildAt(i).isSelected = false
            }
            if (tempColor is TransparentRGBColor) {
                it.isSelected = true
                // The transparent choice reports 0 as the colour and shows no shade table.
                mTableLayout.removeAllViews()
                // The transparent colour's own getColor() goes out as the base colour.
                mListener!!.colorSelected(0, color.getColor())
            } else {
                it.isSelected = true
                generateColors(tempColor)
            }
        }
        item.tag = color

        // Each button gets its own square bitmap. The transparent one is a light grey disc crossed
        // by a black diagonal inset 16 px from two corners. The others are a disc in the colour at
        // alphaValues[5].
        val bitmap = Bitmap.createBitmap(mImageDimension, mImageDimension, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        if (color is TransparentRGBColor) {
            paint.color = Color.rgb(235, 235, 235)
            canvas.drawCircle((mImageDimension / 2).toFloat(), (mImageDimension / 2).toFloat(),
                    (mImageDimension / 2).toFloat(), paint)

            paint.color = Color.BLACK
            paint.strokeWidth = 5f
            canvas.drawLine((mImageDimension - 16).toFloat(), (16).toFloat(),
                    (16).toFloat(), (mImageDimension - 16).toFloat(), paint)
        } else {
            paint.color = color.getColor(alphaValues[5])
            canvas.drawCircle((mImageDimension / 2).toFloat(), (mImageDimension / 2).toFloat(),
                    (mImageDimension / 2).toFloat(), paint)
        }

        item.setImageBitmap(bitmap)
        mColorLinearLayout.addView(item)
    }

    /**
     * Builds nine swatches in three rows, adding each row to the table before it is filled. At i =
     * 0, 3 and 6 the current row is added, and at i = 2 and 5 the next row is started, so i = 4
     * lands in the row added at i = 3. Each swatch keeps its index as its tag, and its click
     * recomputes the colour from that index with the rgbColor captured here.
     */
    fun generateColors(rgbColor: RGBColor) {
        mTableLayout.removeAllViews()
        var currentTableRow = TableRow(context)
        for (i in 0..8) {
            var params = TableRow.LayoutParams()
            params.rightMargin = mPaddingPx
            params.bottomMargin = mPaddingPx

            val shadeColor = rgbColor.getColor(alphaValues[i])
            val colorItem = ImageView(context)
            colorItem.minimumHeight = mImageDimension
            colorItem.isClickable = true
            colorItem.isFocusable = true
            colorItem.setOnClickListener {
                val index = it.tag as Int
                mListener!!.colorSelected(rgbColor.getColor(alphaValues[index]), rgbColor.getColor())
            }

            colorItem.tag = i
            colorItem.setBackgroundResource(R.drawable.color_item_bg)

            val shadeBitmap = Bitmap.createBitmap(mImageDimension, mImageDimension, Bitmap.Config.ARGB_8888)
            shadeBitmap.eraseColor(shadeColor)
            colorItem.setImageBitmap(shadeBitmap)
            colorItem.scaleType = ImageView.ScaleType.FIT_XY
            currentTableRow.addView(colorItem)

            // three swatches per table row; the last one in a row gets no right margin
            if (i % 3 == 0) {
                mTableLayout.addView(currentTableRow)
            } else if (i % 3 == 2) {
                currentTableRow = TableRow(context)
                params.rightMargin = 0
            }

            // Set after the row check so that the zeroed right margin of each row's third swatch
            // takes effect.
            colorItem.layoutParams = params
        }
    }

    interface Listener {
        fun colorSelected(color: Int, baseColor: Int)
    }
}
