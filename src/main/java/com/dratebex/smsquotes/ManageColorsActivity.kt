/*
 * Lets the user mix an RGB color with three seek bars and their plus and minus buttons, preview
 * its shades in a ColorSelectorView, save it as a row in the color table, and delete saved rows.
 * onCreate wires the toolbar, the selector and each channel's controls, then calls listColors to
 * build the saved list from the database. Each insert or delete is followed by initColors(false)
 * on the selector and a fresh listColors, so both views are rebuilt from the stored rows. The seek
 * bars' progress values are the only channel state: previewColor and the add button read them
 * directly, and no copy is kept in fields.
 */
package com.dratebex.smsquotes

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.smsquotes.database.ColorTable
import com.dratebex.smsquotes.database.smsQuoteDatabase
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.ColorSelectorView
import com.dratebex.smsquotes.views.RGBColor

import org.jetbrains.anko.act
import org.jetbrains.anko.ctx
import org.jetbrains.anko.dip
import org.jetbrains.anko.onClick
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

class ManageColorsActivity : AppCompatActivity() {

    companion object {
        /**
         * Passed to trackScreen in onCreate as the screen name.
         */
        val TAG = "ManageColorsActivity"
    }

    /**
     * Lazy, so the analytics instance is fetched on first use, which is the trackScreen call in
     * onCreate, after the activity exists.
     */
    val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(act)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_colors)
        firebaseAnalytics.trackScreen(TAG)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back_white, null)
        toolbar.title = "Manage Colors"
        title = toolbar.title
        // The non-null assertion holds because setSupportActionBar was just given the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        // The selector only previews shades here, so a tapped shade sets nothing.
        findViewById<ColorSelectorView>(R.id.color_selector_view).setListener(object : ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) {
            }
        })
        findViewById<ColorSelectorView>(R.id.color_selector_view).initColors(false)
        findViewById<ColorSelectorView>(R.id.color_selector_view).selectFirstItem()
        // Each setup call fixes the channel range at 0..255 and sets its label to "0" before
        // attaching listeners.
        setupRedSeek()
        setupGreenSeek()
        setupBlueSeek()
        // Saves the current bar positions as one new row: bars at 120, 40 and 200 store RED=120,
        // GREEN=40, BLUE=200.
        findViewById<AppCompatButton>(R.id.add_color_btn).onClick {
            this@ManageColorsActivity.smsQuoteDatabase.use {
                val values = ContentValues()
                values.put(ColorTable.RED.rep, findViewById<SeekBar>(R.id.red_seek_bar).progress)
                values.put(ColorTable.GREEN.rep, findViewById<SeekBar>(R.id.green_seek_bar).progress)
                values.put(ColorTable.BLUE.rep, findViewById<SeekBar>(R.id.blue_seek_bar).progress)
                // The values always hold three columns, so the null column-hack argument is never
                // needed.
                insert(ColorTable.NAME.rep, null, values)
            }

            // Both views are rebuilt so the new color shows in the selector and in the list.
            findViewById<ColorSelectorView>(R.id.color_selector_view).initColors(false)
            listColors()
        }
        listColors()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                // Returning true marks the home press as handled, so the superclass never sees it.
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Rebuilds the saved-color list. It is called once at start and again after every add or
     * delete.
     */
    internal fun listColors() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        findViewById<LinearLayout>(R.id.color_list_layout).removeAllViews()
        this@ManageColorsActivity.smsQuoteDatabase.use {
            // Rows come back highest id first.
            select(ColorTable.NAME.rep)
                    .orderBy(ColorTable.FIELD_ID.rep, SqlOrderDirection.DESC)
                    .exec {
                        // Row layout: id, red, green, blue
                        val rgbColors = parseList(object : RowParser<RGBColor> {
                            override fun parseRow(columns: Array<Any?>): RGBColor {
                                // The select returns integer columns as Long, so each one is cast
                                // to Long and then narrowed to Int. The constructor takes id last,
                                // so a row (7, 255, 128, 0) becomes RGBColor(255, 128, 0) with id
                                // 7.
                                return RGBColor((columns[1] as Long).toInt(), (columns[2] as Long).toInt(), (columns[3] as Long).toInt(), (columns[0] as Long).toInt())
                            }
                        })
                        for (color in rgbColors) {
                            val view = View.inflate(ctx, R.layout.adapter_manage_font, null)
                            // Each row gets its own bitmap, sized in dp so the swatch keeps the
                            // same physical size on any screen density.
                            val bitmap = Bitmap.createBitmap(dip(32), dip(32), Bitmap.Config.ARGB_8888)
                            bitmap.eraseColor(color.getColor(185))
                            val imageView = view.findViewById<ImageView>(R.id.image_view)
                            imageView.setImageBitmap(bitmap)
                            val textView = view.findViewById<TextView>(R.id.text_view)
                            textView.text = color.getColorHex()
                            val deleteButton = view.findViewById<AppCompatImageButton>(R.id.delete_btn)
                            // The listener captures this row's color, so it deletes by that id
                            // through a bound argument rather than by list position.
                            deleteButton.onClick {
                                this@ManageColorsActivity.smsQuoteDatabase.use {
                                    delete(ColorTable.NAME.rep, "${ColorTable.FIELD_ID.rep}= ?", arrayOf(color.id.toString()))
                                }
                                // The rebuild throws away this row's view along with the rest and
                                // reads the table afresh.
                                findViewById<ColorSelectorView>(R.id.color_selector_view).initColors(false)
                                listColors()
                            }
                            findViewById<LinearLayout>(R.id.color_list_layout).addView(view)
                        }
                    }
        }
    }

    /**
     * Reads all three bars at the moment of the call and hands the color to the selector. The
     * reads are not in RGB order, but the constructor gets red, green, blue: 10, 20 and 30 give
     * RGBColor(10, 20, 30). No id is passed, because the color is not stored.
     */
    private fun previewColor() {
        val view = findViewById<ColorSelectorView>(R.id.color_selector_view)
        val red = findViewById<SeekBar>(R.id.red_seek_bar).progress
        val blue = findViewById<SeekBar>(R.id.blue_seek_bar).progress
        val green = findViewById<SeekBar>(R.id.green_seek_bar).progress
        val rgbColor = RGBColor(red, green, blue)
        view.generateColors(rgbColor)
    }

    private fun setupRedSeek() {
        findViewById<SeekBar>(R.id.red_seek_bar).max = 255
        findViewById<TextView>(R.id.red_value_text).text = "0"
        findViewById<SeekBar>(R.id.red_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user reach this branch. Progress set in code, as by the minus
                // and plus buttons, skips it, so those handlers update the label and the preview
                // themselves.
                if (fromUser) {
                    findViewById<TextView>(R.id.red_value_text).text = progress.toString()
                    previewColor()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        findViewById<ImageButton>(R.id.red_minus_btn).onClick {
            // A step is 2. SeekBar clamps progress to 0..max, so from 1 the bar lands on 0, not
            // -1.
            findViewById<SeekBar>(R.id.red_seek_bar).progress = findViewById<SeekBar>(R.id.red_seek_bar).progress - 2
            // The label reads back the bar's progress after the set, so it shows the clamped value
            // rather than the raw sum.
            findViewById<TextView>(R.id.red_value_text).text = findViewById<SeekBar>(R.id.red_seek_bar).progress.toString()
            previewColor()
        }
        findViewById<ImageButton>(R.id.red_plus_btn).onClick {
            // From 254 the sum is 256, which the bar clamps to 255. The label then shows "255".
            findViewById<SeekBar>(R.id.red_seek_bar).progress = findViewById<SeekBar>(R.id.red_seek_bar).progress + 2
            findViewById<TextView>(R.id.red_value_text).text = findViewById<SeekBar>(R.id.red_seek_bar).progress.toString()
            previewColor()
        }
    }

    /**
     * Same wiring as setupRedSeek, for the green bar, label and buttons.
     */
    private fun setupGreenSeek() {
        findViewById<SeekBar>(R.id.green_seek_bar).max = 255
        findViewById<TextView>(R.id.green_value_text).text = "0"
        findViewById<SeekBar>(R.id.green_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    findViewById<TextView>(R.id.green_value_text).text = progress.toString()
                    previewColor()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // Steps of 2, clamped by the bar, as in the red handlers.
        findViewById<ImageButton>(R.id.green_minus_btn).onClick {
            findViewById<SeekBar>(R.id.green_seek_bar).progress = findViewById<SeekBar>(R.id.green_seek_bar).progress - 2
            findViewById<TextView>(R.id.green_value_text).text = findViewById<SeekBar>(R.id.green_seek_bar).progress.toString()
            previewColor()
        }
        findViewById<ImageButton>(R.id.green_plus_btn).onClick {
            findViewById<SeekBar>(R.id.green_seek_bar).progress = findViewById<SeekBar>(R.id.green_seek_bar).progress + 2
            findViewById<TextView>(R.id.green_value_text).text = findViewById<SeekBar>(R.id.green_seek_bar).progress.toString()
            previewColor()
        }
    }

    /**
     * Same wiring as setupRedSeek, for the blue bar, label and buttons.
     */
    private fun setupBlueSeek() {
        findViewById<SeekBar>(R.id.blue_seek_bar).max = 255
        findViewById<TextView>(R.id.blue_value_text).text = "0"
        findViewById<SeekBar>(R.id.blue_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    findViewById<TextView>(R.id.blue_value_text).text = progress.toString()
                    previewColor()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // Steps of 2, clamped by the bar. The label and preview update here because the listener
        // skips changes set in code.
        findViewById<ImageButton>(R.id.blue_minus_btn).onClick {
            findViewById<SeekBar>(R.id.blue_seek_bar).progress = findViewById<SeekBar>(R.id.blue_seek_bar).progress - 2
            findViewById<TextView>(R.id.blue_value_text).text = findViewById<SeekBar>(R.id.blue_seek_bar).progress.toString()
            previewColor()
        }
        findViewById<ImageButton>(R.id.blue_plus_btn).onClick {
            findViewById<SeekBar>(R.id.blue_seek_bar).progress = findViewById<SeekBar>(R.id.blue_seek_bar).progress + 2
            findViewById<TextView>(R.id.blue_value_text).text = findViewById<SeekBar>(R.id.blue_seek_bar).progress.toString()
            previewColor()
        }
    }
}
