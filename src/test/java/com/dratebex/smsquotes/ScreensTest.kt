/*
 * Robolectric tests for the editor's local screens: saved quotes, font management and colour
 * management. setUp gives every test a fresh database. open() reaches each screen through the
 * editor's menu, so the menu wiring is tested along with the screen. rows() and press() give the
 * list a real layout so that rows can be found and clicked. Results are checked on the views, on
 * files under the cache folder and on raw SQL rows read back through query().
 */
package com.dratebex.smsquotes

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dratebex.smsquotes.database.smsQuoteDatabase
import com.dratebex.smsquotes.fragment.TextColorDialogFragment
import com.dratebex.smsquotes.views.RGBColor
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.defaultSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, so the application is fetched again on each use and never held from an earlier
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshDatabase()

    /**
     * Clicks the menu item on a new editor and checks that the next started activity's component
     * class is cls. It then builds cls from that same intent, so the screen gets whatever extras
     * the editor put in it.
     */
    private fun <T : Activity> open(action: Int, cls: Class<T>): T {
        val editor = startEditor()
        shadowOf(editor).clickMenuItem(action)
        val intent = shadowOf(editor).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Measures and lays out the list at exactly 480 by 8000 pixels. Rows only get view holders
     * once the list is laid out, and the tall height keeps every row in these tests on screen.
     */
    private fun Activity.rows(): RecyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
        idle()
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 8000)
    }

    /**
     * The !! fails the test if the row has no bound holder at that adapter position.
     */
    private fun Activity.press(row: Int, id: Int) {
        rows().findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(id).performClick()
        idle()
    }

    private fun Activity.emptyShown() = findViewById<View>(R.id.empty_layout).visibility == View.VISIBLE

    /**
     * Writes a single byte and sets the modified time. The list only depends on the file existing
     * and on its timestamp, not on its contents.
     */
    private fun png(dir: File, name: String, time: Long) =
            File(dir.apply { mkdirs() }, name).apply { writeBytes(byteArrayOf(1)); setLastModified(time) }

    /**
     * Each result row becomes its columns joined by commas, for example red, green, blue read back
     * as "4,0,0". The sequence ends at the first null, once the cursor runs out, and use closes
     * the cursor.
     */
    private fun query(sql: String): List<String> = app.smsQuoteDatabase.readableDatabase.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString(",") { c.getString(it) } else null }.toList()
    }

    /**
     * Returns the hex string of each child's RGBColor tag, in child order. The cast fails if any
     * child carries a different tag.
     */
    private fun buttons(selector: View) = selector.findViewById<LinearLayout>(R.id.color_linear_layout)
            .let { b -> (0 until b.childCount).map { (b.getChildAt(it).tag as RGBColor).getColorHex() } }

    @Test
    fun savedQuotesShareDeleteRefreshAndEmpty() {
        val saved = File(app.cacheDir, "saved")
        val a = png(saved, "a.png", 1_000_000_000_000)
        // b is newer than a, so it is expected in row 0. The share assertion below checks this
        // through the stream path, which ends in b.png.
        val b = png(saved, "b.png", 1_100_000_000_000)
        val screen = open(R.id.action_local_quotes, LocalQuotesActivity::class.java)
        assertEquals(2, screen.rows().adapter.itemCount)
        assertFalse(screen.emptyShown())

        screen.press(0, R.id.share_button)
        val chooser = shadowOf(screen).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file goes out as a content URI from the app's file provider, not as a plain
        // file path.
        assertEquals("content" to "com.dratebex.smsquotes.fileprovider", uri.scheme to uri.authority)
        assertTrue(uri.path!!.endsWith("b.png"))

        // Delete only opens a confirmation dialog. The file stays until the positive button is
        // clicked.
        screen.press(0, R.id.delete_button)
        assertTrue(b.exists())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(b.exists())
        assertEquals(1, screen.rows().adapter.itemCount)

        // c is the newest file. After the refresh the list holds c and a, so the count goes back
        // to 2.
        png(saved, "c.png", 1_200_000_000_000)
        screen.window.decorView.pullToRefresh()
        assertEquals(2, screen.rows().adapter.itemCount)

        // Each pass deletes row 0: first c, then a. The list is then empty and the empty layout
        // shows.
        repeat(2) {
            screen.press(0, R.id.delete_button)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertFalse(a.exists())
        assertTrue(screen.emptyShown())
    }

    @Test
    fun savedQuotesListNewestFirstPerFolderWithDatesSkippingNomediaAndFolders() {
        val day = SimpleDateFormat("dd/MM/yyyy HH")
        val saved = File(app.cacheDir, "saved")
        png(saved, "old.png", day.parse("03/02/2017 12").time)
        png(saved, "new.png", day.parse("25/11/2018 12").time)
        // The .nomedia file and the sub folder are expected to be left out of the list.
        png(saved, ".nomedia", day.parse("01/01/2019 12").time)
        File(saved, "sub").mkdirs()
        // This file lives in the external save folder. It is expected after both cache files even
        // though it is the newest, so each folder is sorted newest first on its own, with the
        // cache folder first.
        png(File(SmsQuoteApplication.saveFolder, "local"), "ext.png", day.parse("09/12/2019 12").time)
        // With PREF_UNLOCKED_ALL false, the test still expects the ad view to be GONE.
        app.defaultSharedPreferences.edit().putBoolean(SmsQuoteApplication.PREF_UNLOCKED_ALL, false).commit()
        val screen = open(R.id.action_local_quotes, LocalQuotesActivity::class.java)
        assertEquals(listOf("new.png 25/11/2018", "old.png 03/02/2017", "ext.png 09/12/2019"),
                screen.mImageAdapter.mData.map { File(it.fileName).name + " " + it.created })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ad_view).visibility)
    }

    @Test
    fun manageFontsDeletesRowAndFolderNewestFirst() {
        app.smsQuoteDatabase.use {
            for (name in listOf("Alpha", "Beta")) {
                // font_id is the name's length, so Alpha gets 5 and Beta gets 4. A nested inner
                // folder checks that deleting a font removes its whole folder.
                insert("Font", "font_id" to name.length, "font_name" to name, "path" to "$name/f.ttf", "preview" to "$name/p.png")
                png(File(app.cacheDir, "$name/inner"), "f.ttf", 1000)
            }
        }
        val screen = open(R.id.action_manage_fonts, ManageFontsActivity::class.java)
        waitUntil { screen.rows().adapter.itemCount == 2 }
        val name = { row: Int -> screen.rows().findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.name_text_view).text }
        // Beta was inserted last and is expected in row 0.
        assertEquals("Beta" to "Alpha", name(0) to name(1))
        assertFalse(screen.emptyShown())

        val delete = screen.rows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.delete_btn)
        // The same captured row view is clicked twice before idling. Only Beta must be deleted,
        // and Alpha's row and file must survive.
        repeat(2) { delete.performClick() }
        idle()
        assertEquals(listOf("Alpha"), query("select font_name from Font"))
        assertFalse(File(app.cacheDir, "Beta").exists())
        assertTrue(File(app.cacheDir, "Alpha/inner/f.ttf").exists())
        assertEquals(1, screen.rows().adapter.itemCount)

        screen.press(0, R.id.delete_btn)
        assertEquals(emptyList<String>(), query("select * from Font"))
        assertTrue(screen.emptyShown())
    }

    @Test
    fun manageFontsPullToRefreshReloadsWhileTheListScrolls() {
        // 40 rows in a list only 300 pixels tall make the list scrollable.
        app.smsQuoteDatabase.use { (1..40).forEach { insert("Font", "font_id" to it, "font_name" to "F$it", "path" to "p", "preview" to "q") } }
        val screen = open(R.id.action_manage_fonts, ManageFontsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter.itemCount == 40 }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 300)
        // The refresh starts, then the list scrolls 600 pixels while it reloads. The test expects
        // it to settle back at 40 items.
        screen.window.decorView.pullToRefresh()
        list.scrollBy(0, 600)
        waitUntil { list.adapter.itemCount == 40 }
    }

    @Test
    fun manageColorsBarsPreviewAddListDeleteAndSelectors() {
        val screen = open(R.id.action_manage_colors, ManageColorsActivity::class.java)
        val list = screen.findViewById<LinearLayout>(R.id.color_list_layout)
        val hexes = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_view).text.toString() } }
        // A fresh database is expected to hold these four colours in this order.
        val seeds = listOf("#0000ff", "#00ff00", "#ff0000", "#000000")
        assertEquals(seeds, hexes())

        // Each plus click adds 2, so two clicks take red from 0 to 2 to 4.
        repeat(2) { screen.findViewById<View>(R.id.red_plus_btn).performClick() }
        assertEquals("4", screen.findViewById<TextView>(R.id.red_value_text).text)
        val table = screen.findViewById<View>(R.id.table_layout)
        // The shade images are tagged 0 to 8. Each one's first pixel must equal RGBColor(4, 0,
        // 0).getColor at the matching level, from 40 up to 250.
        val shades = (0..8).map { (table.findViewWithTag<ImageView>(it).drawable as BitmapDrawable).bitmap.getPixel(0, 0) }
        assertEquals(intArrayOf(40, 70, 100, 130, 160, 185, 210, 230, 250).map { RGBColor(4, 0, 0).getColor(it) }, shades)
        (0..1).forEach { table.findViewWithTag<ImageView>(it).performClick() }

        screen.findViewById<View>(R.id.add_color_btn).performClick()
        // The new colour is the row with the highest _id and is shown first in the list, as
        // #040000.
        assertEquals(listOf("4,0,0"), query("select red, green, blue from Color where _id = (select max(_id) from Color)"))
        assertEquals(listOf("#040000") + seeds, hexes())

        // The selector on this screen lists the same colours as the list. The text colour dialog's
        // selector puts #000000 in front of them.
        assertEquals(hexes(), buttons(screen.findViewById(R.id.color_selector_view)))
        val dialog = startEditor().openTool(R.id.action_text_color, TextColorDialogFragment.TAG)
        assertEquals(listOf("#000000") + hexes(), buttons(dialog.view!!))

        // Deleting the first row removes #040000, which leaves the four seeds.
        list.getChildAt(0).findViewById<View>(R.id.delete_btn).performClick()
        assertEquals(4, query("select * from Color").size)
        assertEquals(seeds, hexes())
    }

    @Test
    fun colourBarsClampTo0And255AndAddReadsEachBar() {
        val screen = open(R.id.action_manage_colors, ManageColorsActivity::class.java)
        // Green starts at 0, and minus keeps it at 0. Blue goes from 254 by 2 to 256 and is
        // clamped to 255.
        screen.findViewById<View>(R.id.green_minus_btn).performClick()
        screen.findViewById<SeekBar>(R.id.blue_seek_bar).progress = 254
        screen.findViewById<View>(R.id.blue_plus_btn).performClick()
        val text = { id: Int -> screen.findViewById<TextView>(id).text.toString() }
        assertEquals("0" to "255", text(R.id.green_value_text) to text(R.id.blue_value_text))
        screen.findViewById<View>(R.id.add_color_btn).performClick()
        assertEquals(listOf("0,0,255"), query("select red, green, blue from Color where _id = (select max(_id) from Color)"))
    }

    @Test
    fun manageColorsStillOpensAndAddsAfterEveryColourIsDeleted() {
        val list = open(R.id.action_manage_colors, ManageColorsActivity::class.java).findViewById<LinearLayout>(R.id.color_list_layout)
        // Removes every colour, seeds included, before the screen is opened again.
        while (list.childCount > 0) list.getChildAt(0).findViewById<View>(R.id.delete_btn).performClick()
        val again = open(R.id.action_manage_colors, ManageColorsActivity::class.java)
        again.findViewById<View>(R.id.add_color_btn).performClick()
        // With the table empty, the bars start at zero. Adding stores 0,0,0 as the only row, and
        // the seeds do not come back.
        assertEquals(listOf("0,0,0"), query("select red, green, blue from Color"))
        assertEquals(1, again.findViewById<LinearLayout>(R.id.color_list_layout).childCount)
    }
}
