/*
 * Runs the quote editor: a QuoteFrameLayout canvas holding a MovableTextView, and a toolbar menu
 * whose items each open one tool dialog or activity. The quote's data goes into the saved-instance
 * bundle and is read back into the text view in onCreate, so it survives recreation. Saving first
 * passes the write-storage permission check, either at once or by way of
 * onRequestPermissionsResult, then renders the canvas to a PNG and shows it in a preview dialog.
 * The BillingProcessor lives from onCreate to onDestroy, sees each activity result before the
 * superclass does, and turns purchases into unlock flags in the default shared preferences.
 */
package com.dratebex.smsquotes

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.smsquotes.extensions.askOnePermission
import com.dratebex.smsquotes.extensions.grantedOnePermission
import com.dratebex.smsquotes.extensions.mkdirWhenNotExist
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.fragment.BackgroundColorDialogFragment
import com.dratebex.smsquotes.fragment.BackgroundImageDialogFragment
import com.dratebex.smsquotes.fragment.EditTextFragment
import com.dratebex.smsquotes.fragment.PreviewDialogFragment
import com.dratebex.smsquotes.fragment.SelectQuoteDialogFragment
import com.dratebex.smsquotes.fragment.TextColorDialogFragment
import com.dratebex.smsquotes.fragment.TextFamilyDialogFragment
import com.dratebex.smsquotes.fragment.TextPropertyDialogFragment
import com.dratebex.smsquotes.fragment.TextShadowDialogFragment
import com.dratebex.smsquotes.fragment.TextSizesDialogFragment
import com.dratebex.smsquotes.fragment.TextStrokeDialogFragment
import com.dratebex.smsquotes.views.MovableTextView
import com.dratebex.smsquotes.views.QuoteFrameLayout

import java.io.File
import java.io.FileOutputStream

import org.jetbrains.anko.act
import org.jetbrains.anko.defaultSharedPreferences

/**
 * The editor: the quote canvas and the toolbar whose actions open the tools.
 */
class MainActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    /**
     * TAG names this screen for analytics, ARG_QUOTE_DATA keys the quote in the saved-instance
     * bundle, and REQUEST_WRITE_STORAGE is the request code that links the save action to its
     * permission result.
     */
    companion object {
        val TAG = "MainActivity"
        val ARG_QUOTE_DATA = "ARG_QUOTE_DATA"
        val REQUEST_WRITE_STORAGE = 1
    }

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(act) }

    lateinit var mToolbar: Toolbar
    lateinit var bp: BillingProcessor

    /**
     * Looked up on first access, which must come after setContentView in onCreate; before that
     * findViewById finds nothing and the cast fails.
     */
    val quoteFrameLayout by lazy { findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout }

    val quoteTextView by lazy { quoteFrameLayout.findViewById(R.id.quoteTextView) as MovableTextView }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseAnalytics.trackScreen(TAG)
        mToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)

        // The store key is a setting; the placeholder there verifies no purchase.
        bp = BillingProcessor(this, getString(R.string.billing_license_key), this)

        if (savedInstanceState != null) {
            quoteTextView.data = savedInstanceState.getParcelable(ARG_QUOTE_DATA)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_QUOTE_DATA, quoteTextView.data)
    }

    override fun onDestroy() {
        bp.release()
        super.onDestroy()
    }

    fun showToolbar() {
        mToolbar.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The check marks are read from the stored flags each time the menu is built, with English
        // on and Tagalog off when nothing is stored yet.
        menu.findItem(R.id.action_lang_english).isChecked = defaultSharedPreferences.getBoolean(SmsQuoteApplication.PREF_LANG_ENGLISH, true)
        menu.findItem(R.id.action_lang_tagalog).isChecked = defaultSharedPreferences.getBoolean(SmsQuoteApplication.PREF_LANG_TAGALOG, false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_edit_text -> EditTextFragment().show(supportFragmentManager, EditTextFragment.TAG)
            R.id.action_select_quote -> SelectQuoteDialogFragment().show(supportFragmentManager, SelectQuoteDialogFragment.TAG)
            R.id.action_text_family -> TextFamilyDialogFragment().show(supportFragmentManager, TextFamilyDialogFragment.TAG)
            R.id.action_text_sizes -> TextSizesDialogFragment().show(supportFragmentManager, TextSizesDialogFragment.TAG)
            R.id.action_text_color -> TextColorDialogFragment().show(supportFragmentManager, TextColorDialogFragment.TAG)
            R.id.action_text_stroke -> TextStrokeDialogFragment().show(supportFragmentManager, TextStrokeDialogFragment.TAG)
            R.id.action_text_shadow -> TextShadowDialogFragment().show(supportFragmentManager, TextShadowDialogFragment.TAG)
            R.id.action_text_property -> TextPropertyDialogFragment().show(supportFragmentManager, TextPropertyDialogFragment.TAG)
            R.id.action_background_color -> BackgroundColorDialogFragment().show(supportFragmentManager, BackgroundColorDialogFragment.TAG)
            R.id.action_background_image -> BackgroundImageDialogFragment().show(supportFragmentManager, BackgroundImageDialogFragment.TAG)
            // When the permission is already held, askOnePermission runs saveImage at once;
            // otherwise it requests the permission with REQUEST_WRITE_STORAGE, and the save waits
            // for onRequestPermissionsResult.
            R.id.action_save -> askOnePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE) { saveImage() }
            R.id.action_local_quotes -> startActivity(Intent(this, LocalQuotesActivity::class.java))
            R.id.action_manage_fonts -> startActivity(Intent(this, ManageFontsActivity::class.java))
            R.id.action_manage_colors -> startActivity(Intent(this, ManageColorsActivity::class.java))
            R.id.action_lang_english, R.id.action_lang_tagalog -> {
                // Checkable menu items don't toggle themselves, so the state is flipped by hand
                // before it is stored; the two language flags are independent, so both can be on
                // or both off.
                item.isChecked = !item.isChecked
                val pref = if (item.itemId == R.id.action_lang_english) SmsQuoteApplication.PREF_LANG_ENGLISH else SmsQuoteApplication.PREF_LANG_TAGALOG
                defaultSharedPreferences.edit().putBoolean(pref, item.isChecked).apply()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs saveImage only when the request code is REQUEST_WRITE_STORAGE and the permission
        // was granted; a denial leaves the screen unchanged, so the user has to choose save again.
        grantedOnePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, REQUEST_WRITE_STORAGE) { saveImage() }
    }

    /**
     * Draws the canvas into a PNG under saveFolder/local when saveFolder exists, else under
     * cacheDir/saved, and previews it.
     */
    fun saveImage() {
        // The bitmap takes the canvas's current laid-out size; before layout both are 0, and
        // createBitmap throws IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(quoteFrameLayout.width, quoteFrameLayout.height, Bitmap.Config.ARGB_8888)
        quoteFrameLayout.draw(Canvas(bitmap))

        var folder = File(cacheDir, "saved")
        // saveFolder builds a new File on each call, so the external folder is checked at every
        // save; without it the app's cache folder is used.
        if (SmsQuoteApplication.saveFolder.exists()) {
            folder = File(SmsQuoteApplication.saveFolder, "local")
        }
        folder.mkdirWhenNotExist()
        val file = File(folder, "${System.currentTimeMillis()}.png")
        // use closes the stream even if compress throws; PNG is lossless, so the quality value of
        // 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val previewDialogFragment = PreviewDialogFragment()
        previewDialogFragment.arguments = Bundle().apply { putString(PreviewDialogFragment.ARG_FILE_PATH, file.absolutePath) }
        previewDialogFragment.show(supportFragmentManager, PreviewDialogFragment.TAG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing library gets the first look at each result; only results it does not handle
        // reach the superclass, which passes them on to fragments.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Each known product sets its own unlock flag in the default preferences; any other
        // product id is ignored, and details is not read.
        when (productId) {
            SmsQuoteApplication.IN_APP_UNLOCKED_FONTS ->
                defaultSharedPreferences.edit().putBoolean(SmsQuoteApplication.PREF_UNLOCKED_FONTS, true).apply()
            SmsQuoteApplication.IN_APP_UNLOCKED_BACKGROUND ->
                defaultSharedPreferences.edit().putBoolean(SmsQuoteApplication.PREF_UNLOCKED_BACKGROUND, true).apply()
        }
    }

    /**
     * The remaining billing callbacks take no action.
     */
    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    override fun onBillingInitialized() {
    }
}
