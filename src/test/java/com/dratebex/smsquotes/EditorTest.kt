/*
 * Drives the editor screen under Robolectric with native graphics, working each tool through its
 * real dialog widgets. Changes apply to the quote data live, OK keeps them, and Cancel brings back
 * the state from when the dialog opened. The shared activity is built lazily on first use, after
 * setUp has run. Other tests cover saving and sharing the PNG, cropping, state across recreation,
 * parcelling, analytics, colour shades, the permission helpers and the limits of each stepper.
 */
package com.dratebex.smsquotes

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Parcel
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import com.dratebex.smsquotes.extensions.askOnePermission
import com.dratebex.smsquotes.extensions.grantedOnePermission
import com.dratebex.smsquotes.fragment.BackgroundColorDialogFragment
import com.dratebex.smsquotes.fragment.EditTextFragment
import com.dratebex.smsquotes.fragment.PreviewDialogFragment
import com.dratebex.smsquotes.fragment.TextColorDialogFragment
import com.dratebex.smsquotes.fragment.TextPropertyDialogFragment
import com.dratebex.smsquotes.fragment.TextShadowDialogFragment
import com.dratebex.smsquotes.fragment.TextSizesDialogFragment
import com.dratebex.smsquotes.fragment.TextStrokeDialogFragment
import com.dratebex.smsquotes.views.ColorSelectorView
import com.dratebex.smsquotes.views.CropImageView
import com.dratebex.smsquotes.views.MovableTextViewData
import com.dratebex.smsquotes.views.RGBColor
import com.dratebex.smsquotes.views.TransparentRGBColor
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import org.jetbrains.anko.defaultSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    private val activity by lazy { startEditor() }

    @Before
    fun setUp() = freshDatabase()

    private val data get() = activity.quote.data
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /**
     * The expected colour of a shade: the base colour's channels blended towards white by the
     * given shade value, as the blend test below works out.
     */
    private fun shade(color: Int, alpha: Int) = RGBColor(Color.red(color), Color.green(color), Color.blue(color)).getColor(alpha)

    /**
     * Clicks the base colour whose RGBColor tag matches, skipping the transparent entry, then the
     * cell at index shade in the 3 by 3 table, counted row by row: shade 8 is row 2, column 2.
     */
    private fun DialogFragment.pickShade(base: Int, shade: Int) {
        val bases = view!!.findViewById<ViewGroup>(R.id.color_linear_layout)
        (0 until bases.childCount).map { bases.getChildAt(it) }
            .first { it.tag !is TransparentRGBColor && (it.tag as RGBColor).getColor() == base }.performClick()
        val table = view!!.findViewById<TableLayout>(R.id.table_layout)
        (table.getChildAt(shade / 3) as TableRow).getChildAt(shade % 3).performClick()
        idle()
    }

    private fun DialogFragment.press(id: Int, times: Int) = repeat(times) { click(id) }

    /**
     * Sends a synthetic event with zero down and event times straight to the quote view.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        activity.quote.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * A single pixel of the background image is taken as the colour of the whole canvas.
     */
    private fun background() = (activity.quoteFrameLayout.backgroundImageView.drawable as BitmapDrawable).bitmap.getPixel(50, 50)

    @Test fun startShowsDefaultQuoteAndToolbar() {
        assertEquals("Edit Text or Select Quote", data.quote)
        assertEquals(View.VISIBLE, activity.mToolbar.visibility)
        assertEquals(activity.mToolbar, activity.findViewById(R.id.toolbar))
        idle()
        assertNotNull(activity.mToolbar.menu.findItem(R.id.action_save))
    }

    @Test fun dragMovesQuoteByTheDelta() {
        val x0 = data.translateX
        val y0 = data.translateY
        touch(MotionEvent.ACTION_DOWN, 10f, 20f)
        touch(MotionEvent.ACTION_MOVE, 40f, 70f)
        touch(MotionEvent.ACTION_MOVE, 35f, 90f)
        // Each move adds the change since the last event, not since the press: x goes +30 then -5
        // for +25, and y goes +50 then +20 for +70.
        assertEquals(x0 + 25f, data.translateX, 0.001f)
        assertEquals(y0 + 70f, data.translateY, 0.001f)
    }

    /**
     * Typing updates the quote at once and hides the toolbar while the dialog is open; Cancel puts
     * back the earlier text and shows the toolbar again.
     */
    @Test fun editTextTypesLiveCancelRestoresOkKeeps() {
        var dialog = activity.openTool(R.id.action_edit_text, EditTextFragment.TAG)
        assertEquals(View.GONE, activity.mToolbar.visibility)
        dialog.view!!.findViewById<EditText>(R.id.edit_text).setText("Hello")
        assertEquals("Hello", data.quote)
        dialog.click(R.id.cancel_btn)
        assertEquals("Edit Text or Select Quote", data.quote)
        assertEquals(View.VISIBLE, activity.mToolbar.visibility)
        dialog = activity.openTool(R.id.action_edit_text, EditTextFragment.TAG)
        dialog.view!!.findViewById<EditText>(R.id.edit_text).setText("World")
        dialog.click(R.id.ok_btn)
        assertEquals("World", data.quote)
    }

    @Test fun textColourAndAlphaApplyAndCancelRestoresBoth() {
        var dialog = activity.openTool(R.id.action_text_color, TextColorDialogFragment.TAG)
        dialog.pickShade(Color.RED, 2)
        // Shade index 2 maps to the value 100 in the sequence 40, 70, 100, 130, 160, 185, 210,
        // 230, 250 that the selector test checks.
        assertEquals(shade(Color.RED, 100), data.textColor)
        assertEquals(Color.RED, data.textColorBase)
        dialog.press(R.id.alpha_minus_btn, 2)
        dialog.click(R.id.alpha_plus_btn)
        // Alpha steps by 10 down from full: 255, 245, 235, then back up to 245.
        assertEquals(245, data.textAlpha)
        dialog.click(R.id.ok_btn)
        val kept = data.copy()
        dialog = activity.openTool(R.id.action_text_color, TextColorDialogFragment.TAG)
        dialog.pickShade(Color.BLUE, 8)
        dialog.click(R.id.alpha_minus_btn)
        assertEquals(235, data.textAlpha)
        dialog.click(R.id.cancel_btn)
        // The kept copy is a snapshot taken after OK, so equality shows that Cancel restored every
        // field, the alpha included.
        assertEquals(kept, data)
    }

    @Test fun textPropertyTogglesAlignsSpacesAndCancelRestores() {
        var dialog = activity.openTool(R.id.action_text_property, TextPropertyDialogFragment.TAG)
        dialog.click(R.id.format_bold_button)
        dialog.click(R.id.format_italic_button)
        dialog.click(R.id.format_align_left_button)
        // Bold and italic toggle on; left alignment is stored as 1, right as 2 and centre as 0.
        assertEquals(listOf(true, true, 1), listOf(data.isBold, data.isItalic, data.alignment))
        dialog.click(R.id.format_align_right_button)
        assertEquals(2, data.alignment)
        dialog.click(R.id.line_spacing_minus_btn)
        // One minus press gives 0.8, and two plus presses from there give 1.2, so the spacing
        // moves in steps of 0.2.
        assertEquals(0.8f, data.lineSpacing, 0.001f)
        dialog.click(R.id.ok_btn)
        val kept = data.copy()
        dialog = activity.openTool(R.id.action_text_property, TextPropertyDialogFragment.TAG)
        dialog.click(R.id.format_bold_button)
        dialog.click(R.id.format_align_center_button)
        dialog.press(R.id.line_spacing_plus_btn, 2)
        assertEquals(listOf(false, 0, 1.2f), listOf(data.isBold, data.alignment, data.lineSpacing))
        dialog.click(R.id.cancel_btn)
        assertEquals(kept, data)
    }

    @Test fun textShadowColourRadiusOffsetsAndCancelRestores() {
        var dialog = activity.openTool(R.id.action_text_shadow, TextShadowDialogFragment.TAG)
        dialog.pickShade(Color.GREEN, 4)
        dialog.press(R.id.shadow_plus_btn, 2)
        dialog.click(R.id.shadow_dx_plus_btn)
        dialog.press(R.id.shadow_dy_plus_btn, 2)
        dialog.click(R.id.shadow_dy_minus_btn)
        // Radius and both offsets step by 2: radius 0, 2, 4; dx 0, 2; dy 0, 2, 4, 2. Shade index 4
        // has the value 160.
        assertEquals(listOf(shade(Color.GREEN, 160), Color.GREEN, 4f, 2f, 2f),
            listOf(data.shadowColor, data.shadowColorBase, data.shadowRadius, data.shadowDx, data.shadowDy))
        dialog.click(R.id.ok_btn)
        val kept = data.copy()
        dialog = activity.openTool(R.id.action_text_shadow, TextShadowDialogFragment.TAG)
        dialog.pickShade(Color.RED, 0)
        dialog.click(R.id.shadow_minus_btn)
        dialog.click(R.id.shadow_dx_minus_btn)
        dialog.click(R.id.shadow_dy_plus_btn)
        // The second dialog starts from the kept values, so the radius drops from 4 to 2, dx from
        // 2 to 0, and dy rises from 2 to 4.
        assertEquals(listOf(2f, 0f, 4f), listOf(data.shadowRadius, data.shadowDx, data.shadowDy))
        dialog.click(R.id.cancel_btn)
        assertEquals(kept, data)
    }

    @Test fun textSizeAndBoxWidthStepByTenAndCancelRestores() {
        val font = data.fontSize
        val box = data.boxWidth
        var dialog = activity.openTool(R.id.action_text_sizes, TextSizesDialogFragment.TAG)
        dialog.click(R.id.font_minus_btn)
        assertEquals(font - 10, data.fontSize)
        dialog.press(R.id.font_plus_btn, 2)
        dialog.press(R.id.border_minus_btn, 2)
        // Font size and box width step by 10: the font goes -10, then +20 for a net +10, and the
        // box goes -20.
        assertEquals(listOf(font + 10, box - 20), listOf(data.fontSize, data.boxWidth))
        dialog.click(R.id.ok_btn)
        val kept = data.copy()
        dialog = activity.openTool(R.id.action_text_sizes, TextSizesDialogFragment.TAG)
        dialog.click(R.id.border_plus_btn)
        dialog.click(R.id.font_minus_btn)
        // Starting again from the kept values, the box rises from -20 to -10 and the font drops
        // from +10 back to the original.
        assertEquals(listOf(font, box - 10), listOf(data.fontSize, data.boxWidth))
        dialog.click(R.id.cancel_btn)
        assertEquals(kept, data)
    }

    @Test fun textStrokeColourWidthAndCancelRestores() {
        var dialog = activity.openTool(R.id.action_text_stroke, TextStrokeDialogFragment.TAG)
        dialog.pickShade(Color.BLUE, 8)
        dialog.click(R.id.stroke_plus_btn)
        // Shade index 8 has the value 250; the stroke width steps by 1, so one press from 1 gives
        // 2 and the later minus gives 1 again.
        assertEquals(listOf(shade(Color.BLUE, 250), Color.BLUE, 2f), listOf(data.strokeColor, data.strokeColorBase, data.strokeSize))
        dialog.click(R.id.ok_btn)
        val kept = data.copy()
        dialog = activity.openTool(R.id.action_text_stroke, TextStrokeDialogFragment.TAG)
        dialog.pickShade(Color.GREEN, 1)
        dialog.click(R.id.stroke_minus_btn)
        assertEquals(listOf(shade(Color.GREEN, 70), 1f), listOf(data.strokeColor, data.strokeSize))
        dialog.click(R.id.cancel_btn)
        assertEquals(kept, data)
    }

    @Test fun backgroundColourPaintsCanvasAndCancelRestoresPreviousImage() {
        var dialog = activity.openTool(R.id.action_background_color, BackgroundColorDialogFragment.TAG)
        dialog.pickShade(Color.RED, 8)
        // Shade index 8 of red fills the canvas at value 250; cancelling after picking blue brings
        // back the red image rather than a default.
        assertEquals(shade(Color.RED, 250), background())
        dialog.click(R.id.ok_btn)
        dialog = activity.openTool(R.id.action_background_color, BackgroundColorDialogFragment.TAG)
        dialog.pickShade(Color.BLUE, 0)
        assertEquals(shade(Color.BLUE, 40), background())
        dialog.click(R.id.cancel_btn)
        assertEquals(shade(Color.RED, 250), background())
    }

    @Test fun saveAsksPermissionThenWritesPngAndPreviewsItWithAdsUnlessUnlocked() {
        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        // At first the save action only asks for the permission; no preview appears until a
        // granted result comes back.
        assertEquals(MainActivity.REQUEST_WRITE_STORAGE, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNull(activity.supportFragmentManager.findFragmentByTag(PreviewDialogFragment.TAG))
        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_STORAGE, arrayOf(write), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(PreviewDialogFragment.TAG))
        // The permission is granted on the application shadow before the granted result arrives,
        // so the permission check and the delivered result agree.
        shadowOf(activity.application).grantPermissions(write)
        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_STORAGE, arrayOf(write), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        var preview = activity.supportFragmentManager.findFragmentByTag(PreviewDialogFragment.TAG) as DialogFragment
        val file = File(preview.arguments!!.getString(PreviewDialogFragment.ARG_FILE_PATH))
        // The external save folder is absent under Robolectric here, so the file lands in
        // cacheDir/saved.
        assertEquals(File(activity.cacheDir, "saved"), file.parentFile)
        val png = BitmapFactory.decodeFile(file.path)
        assertEquals(listOf(activity.quoteFrameLayout.width, activity.quoteFrameLayout.height), listOf(png.width, png.height))
        assertNotNull(preview.view!!.findViewById<ImageView>(R.id.image_view).drawable)
        // An ad request has been made while the preview shows.
        assertNotNull(preview.view!!.findViewById<AdView>(R.id.ad_view).request)
        preview.click(R.id.cancel_btn)
        activity.defaultSharedPreferences.edit().putBoolean(SmsQuoteApplication.PREF_UNLOCKED_ALL, false).commit()
        preview = activity.openTool(R.id.action_save, PreviewDialogFragment.TAG)
        assertEquals(View.GONE, preview.view!!.findViewById<AdView>(R.id.ad_view).visibility)
    }

    @Test fun cropFitsASmallImageOverTheWholeSquare() {
        val crop = CropImageView(activity)
        val size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        crop.measure(size, size)
        crop.layout(0, 0, 1000, 1000)
        crop.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val square = crop.getCropBitmap()
        // A 100 by 50 image in a 1000 by 1000 crop view is scaled up until it covers the square,
        // so even the far corners of the 1000 by 1000 result are red.
        assertEquals(listOf(Color.RED, Color.RED), listOf(square.getPixel(0, 0), square.getPixel(999, 999)))
    }

    @Test fun shareSendsTheSavedPngThroughTheFileProvider() {
        shadowOf(activity.application).grantPermissions(write)
        val preview = activity.openTool(R.id.action_save, PreviewDialogFragment.TAG)
        val file = File(preview.arguments!!.getString(PreviewDialogFragment.ARG_FILE_PATH))
        preview.click(R.id.share_btn)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Intent.ACTION_SEND, "content", "com.dratebex.smsquotes.fileprovider", uri, "image/png"),
            listOf(send.action, uri.scheme, uri.authority, send.data, send.type))
        // The shared URI comes from the app's file provider, with the path saved/ plus the file
        // name, matching the file under cacheDir/saved; the chooser wraps the SEND intent, which
        // carries the URI both as its data and as EXTRA_STREAM.
        assertEquals("/saved/${file.name}", uri.path)
    }

    @Test fun recreationKeepsTheQuoteState() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val old = controller.get()
        // Every field is set away from its default, so any field that is not carried across
        // recreation shows up as a difference.
        old.quote.data = MovableTextViewData("Kept", "", 41, 502, 2, 3, 4, 5, 6, 1.5f, 7, 2.5f, 3.5f, 4.5f,
            8, 9, 1.2f, true, true, 5.5f, 6.5f, 7.5f, 8.5f, false)
        val before = old.quote.data.copy()
        controller.recreate()
        assertNotSame(old, controller.get())
        // controller.recreate() goes through onSaveInstanceState and then onCreate with the saved
        // bundle, so the new activity's quote equals the snapshot.
        assertEquals(before, controller.get().quote.data)
    }

    @Test fun screensLogViewItemWithTheirTag() {
        val events = FirebaseAnalytics.getInstance(activity).loggedEvents
        val screens = listOf(R.id.action_edit_text to EditTextFragment.TAG, R.id.action_text_color to TextColorDialogFragment.TAG,
            R.id.action_text_sizes to TextSizesDialogFragment.TAG, R.id.action_text_stroke to TextStrokeDialogFragment.TAG,
            R.id.action_text_shadow to TextShadowDialogFragment.TAG, R.id.action_text_property to TextPropertyDialogFragment.TAG,
            R.id.action_background_color to BackgroundColorDialogFragment.TAG)
        // Before any tool opens, the latest event carries MainActivity.TAG from the screen
        // tracking in onCreate.
        assertEquals(MainActivity.TAG, events.last().second!!.getString(FirebaseAnalytics.Param.ITEM_NAME))
        for ((action, tag) in screens) {
            activity.openTool(action, tag).click(R.id.ok_btn)
            // Each tool, opened and closed with OK, leaves a VIEW_ITEM event whose item name is
            // its own TAG.
            assertEquals(FirebaseAnalytics.Event.VIEW_ITEM to tag, events.last().run { first to second!!.getString("item_name") })
        }
    }

    @Test fun parcelRoundTripKeepsEveryField() {
        val a = MovableTextViewData("Q", "/f.ttf", 41, 502, 2, 3, 4, 5, 6, 1.5f, 7, 2.5f, 3.5f, 4.5f,
            8, 9, 1.2f, true, false, 5.5f, 6.5f, 7.5f, 8.5f, false)
        // Both bold and italic combinations, true/false and false/true, make the round trip, so
        // the test would catch the two booleans being swapped in the parcel.
        for (d in listOf(a, a.copy(isBold = false, isItalic = true))) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(d, 0)
            parcel.setDataPosition(0)
            assertEquals(d, parcel.readParcelable<MovableTextViewData>(MovableTextViewData::class.java.classLoader))
            parcel.recycle()
        }
    }

    @Test fun coloursBlendWithWhiteAndSelectorBuildsNineShades() {
        // getColor(51) moves each channel 204/255 of the way to 255: 100 + 155 × 0.8 = 224, 0 +
        // 255 × 0.8 = 204, and 255 stays 255.
        assertEquals(Color.rgb(224, 204, 255), RGBColor(100, 0, 255).getColor(51))
        assertEquals(Color.rgb(100, 0, 255), RGBColor(100, 0, 255).getColor())
        // A transparent colour ignores the shade value and gives Color.TRANSPARENT.
        assertEquals(Color.TRANSPARENT, TransparentRGBColor(1, 2, 3).getColor(51))
        val picks = mutableListOf<Pair<Int, Int>>()
        val selector = ColorSelectorView(activity)
        selector.setListener(object : ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) { picks += color to baseColor }
        })
        selector.setSelectedBaseColor(Color.RED)
        (0 until 9).forEach { (selector.mTableLayout.getChildAt(it / 3) as TableRow).getChildAt(it % 3).performClick() }
        selector.selectFirstItem()
        val red = RGBColor(255, 0, 0)
        // The nine clicks report the nine shade values in row order, each with red as the base;
        // selectFirstItem then reports (0, 0).
        assertEquals(listOf(40, 70, 100, 130, 160, 185, 210, 230, 250).map { red.getColor(it) to Color.RED } + (0 to 0), picks)
    }

    @Test fun permissionHelpersRunOnlyWhenGranted() {
        var runs = 0
        activity.askOnePermission(write, 7) { runs++ }
        assertEquals(listOf(0, 7), listOf(runs, shadowOf(activity).lastRequestedPermission.requestCode))
        shadowOf(activity.application).grantPermissions(write)
        activity.askOnePermission(write, 8) { runs++ }
        // Without the grant, the block does not run and request code 7 is recorded; once the
        // permission is granted, the block runs at once and no new request is made, so the last
        // code stays 7.
        assertEquals(listOf(1, 7), listOf(runs, shadowOf(activity).lastRequestedPermission.requestCode))
        val fragment = Fragment()
        val granted = PackageManager.PERMISSION_GRANTED
        // Only this first call runs: the others have a denied result, a request code of 4 that
        // differs from the expected 3, and an empty result array, which with the earlier run makes
        // 2.
        fragment.grantedOnePermission(write, 3, intArrayOf(granted), 3) { runs++ }
        fragment.grantedOnePermission(write, 3, intArrayOf(PackageManager.PERMISSION_DENIED), 3) { runs++ }
        fragment.grantedOnePermission(write, 4, intArrayOf(granted), 3) { runs++ }
        fragment.grantedOnePermission(write, 3, intArrayOf(), 3) { runs++ }
        assertEquals(2, runs)
    }

    @Test fun textDialogsClampAtTheEndsOfTheirBars() {
        val width = activity.resources.displayMetrics.widthPixels
        var dialog = activity.openTool(R.id.action_text_stroke, TextStrokeDialogFragment.TAG)
        dialog.press(R.id.stroke_minus_btn, 2)
        assertEquals(0f, data.strokeSize)
        dialog.press(R.id.stroke_plus_btn, 7)
        // Stroke width stays within 0 to 5: two presses down from 1 stop at 0, and seven up stop
        // at 5.
        assertEquals(5f, data.strokeSize)
        dialog.click(R.id.ok_btn)
        dialog = activity.openTool(R.id.action_text_sizes, TextSizesDialogFragment.TAG)
        // One more press than it takes to go from the screen width down to 300, so the box stops
        // at 300; one plus press then gives 310.
        dialog.press(R.id.border_minus_btn, (width - 300) / 10 + 1)
        assertEquals(300, data.boxWidth)
        dialog.click(R.id.border_plus_btn)
        assertEquals(310, data.boxWidth)
        dialog.press(R.id.border_plus_btn, (width - 300) / 10)
        dialog.press(R.id.font_minus_btn, width / 30 + 1)
        // From 310, (width − 300) / 10 plus presses pass the screen width and stop there, while
        // the font presses take the size to 0 and no lower.
        assertEquals(listOf(width, 0), listOf(data.boxWidth, data.fontSize))
        dialog.click(R.id.ok_btn)
        dialog = activity.openTool(R.id.action_text_color, TextColorDialogFragment.TAG)
        dialog.click(R.id.alpha_plus_btn)
        assertEquals(255, data.textAlpha)
        // Alpha stops at 255 going up, and at 0 after 26 steps of 10 down from 255.
        dialog.press(R.id.alpha_minus_btn, 26)
        assertEquals(0, data.textAlpha)
        dialog.click(R.id.ok_btn)
        dialog = activity.openTool(R.id.action_text_property, TextPropertyDialogFragment.TAG)
        // Six steps of 0.2 down from 1 stop at 0, and sixteen steps up from 0 stop at 3.
        dialog.press(R.id.line_spacing_minus_btn, 6)
        assertEquals(0f, data.lineSpacing)
        dialog.press(R.id.line_spacing_plus_btn, 16)
        assertEquals(3f, data.lineSpacing)
    }
}
