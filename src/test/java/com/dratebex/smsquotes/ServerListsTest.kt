/*
 * Robolectric tests for the lists filled from the JSON-RPC server: quote tags and quotes, free and
 * locked fonts, and background categories and images. They cover paging, download, purchase locks
 * and server failure. setUp resets the database, starts the server and opens the editor, in that
 * order. Each test opens a tool dialog, picks a pager page with page(), and drives paging with
 * pageUntil(), which keeps scrolling to the last row. Some tests swap app.mJsonRPC2Session for a
 * subclass that delays or fails every send. Results are read from the adapters' mData, from Font
 * rows and from files under the cache folder.
 */
package com.dratebex.smsquotes

import android.graphics.drawable.BitmapDrawable
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dratebex.smsquotes.database.smsQuoteDatabase
import com.dratebex.smsquotes.fragment.BrowseCategoryFragment
import com.dratebex.smsquotes.fragment.CropDialogFragment
import com.dratebex.smsquotes.fragment.FreeBackgroundFragment
import com.dratebex.smsquotes.fragment.FreeFontFragment
import com.dratebex.smsquotes.fragment.LockedBackgroundFragment
import com.dratebex.smsquotes.fragment.LockedFontFragment
import com.dratebex.smsquotes.fragment.SelectQuoteDialogFragment
import com.dratebex.smsquotes.fragment.TextFamilyDialogFragment
import com.dratebex.smsquotes.fragment.BackgroundImageDialogFragment
import com.dratebex.smsquotes.server.BackgroundImageAdapter
import com.dratebex.smsquotes.server.FontItem
import com.dratebex.smsquotes.server.FontItemAdapter
import com.dratebex.smsquotes.server.QuoteTagAdapter
import com.dratebex.smsquotes.server.TextQuoteAdapter
import com.dratebex.smsquotes.views.LinearLayoutScrollListener
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException
import lib.monmonja.library.views.recycler.StaggeredGridLayoutScrollListener
import org.jetbrains.anko.defaultSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ServerListsTest {
    /**
     * Set in setUp before every test.
     */
    lateinit var activity: MainActivity

    @Before
    fun setUp() {
        freshDatabase()
        startServer()
        activity = startEditor()
    }

    private val Fragment.list get() = view!!.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Scrolls first so that the position has a bound holder. The !! fails the test if it still has
     * none.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Scrolls to the end as a user would, so the list's scroll listener asks for the next pages. */
    private fun RecyclerView.pageUntil(done: () -> Boolean) = waitUntil {
        // maxOf keeps the position at 0 while the adapter is empty, instead of -1.
        scrollToPosition(maxOf(0, adapter.itemCount - 1))
        done()
    }

    /**
     * Reads the adapter's data directly. The cast fails if the dialog's list holds a different
     * adapter.
     */
    private fun tags(dialog: DialogFragment) = (dialog.list.adapter as QuoteTagAdapter).mData.map { it.name }
    private fun quotes(dialog: DialogFragment) = (dialog.list.adapter as TextQuoteAdapter).mData.map { it.quote }
    private fun fonts(f: Fragment) = (f.list.adapter as FontItemAdapter).mData.map { it.name }
    private fun images(f: Fragment) = (f.list.adapter as BackgroundImageAdapter).mData.map { it.id }
    /**
     * Counts the Font rows whose font_name matches exactly, and closes the cursor after counting.
     */
    private fun fontRows(name: String) = activity.smsQuoteDatabase.use {
        rawQuery("SELECT * FROM Font WHERE font_name = ?", arrayOf(name)).use { it.count }
    }

    /**
     * Moves the pager to index, then returns the one child fragment of type T. single() throws if
     * there are none or more than one, so T must be unique among the dialog's child fragments.
     */
    private inline fun <reified T : Fragment> DialogFragment.page(index: Int): T {
        view!!.findViewById<ViewPager>(R.id.view_pager).currentItem = index
        idle()
        return childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * The full tag list the server is expected to return, in order, across its pages.
     */
    private val allTags = listOf("Recent", "Love", "Life", "Friendship", "Work", "Hope")

    @Test
    fun selectQuoteListsTagsThenFilteredQuotesAndCancelRestores() {
        // Saved so the test can check that cancel brings this quote back.
        val original = activity.quote.data.quote
        val dialog = activity.openTool(R.id.action_select_quote, SelectQuoteDialogFragment.TAG)
        dialog.list.pageUntil { tags(dialog) == allTags }
        // Row 1 is Love, so the quote list that follows holds only that tag's quotes.
        dialog.list.row(1).performClick()
        waitUntil { quotes(dialog) == listOf("A kind word costs nothing and warms all day.", "Love grows where it is watered.") }
        dialog.list.row(1).performClick()
        // Tapping a quote changes the editor's quote at once, before the dialog is confirmed.
        assertEquals("Love grows where it is watered.", activity.quote.data.quote)
        dialog.click(R.id.cancel_btn)
        assertEquals(original, activity.quote.data.quote)
    }

    @Test
    fun tagPageArrivingAfterATagWasTappedIsDropped() {
        val app = activity.application as SmsQuoteApplication
        // Every send waits on this latch. The first tag page is therefore still pending when tag
        // row 0 is tapped, and only arrives afterwards.
        val gate = CountDownLatch(1)
        // Reuses the current session's URL, so requests still reach the same server once the latch
        // opens.
        app.mJsonRPC2Session = object : JSONRPC2Session(app.mJsonRPC2Session.url) {
            override fun send(request: JSONRPC2Request): JSONRPC2Response = gate.await().let { super.send(request) }
        }
        val dialog = activity.openTool(R.id.action_select_quote, SelectQuoteDialogFragment.TAG)
        dialog.list.row(0).performClick()
        gate.countDown()
        // Waits until at least 8 quotes are in and the listener has stopped loading. Distinct
        // values are counted so that duplicated or late tag-page data would show up.
        dialog.list.pageUntil { quotes(dialog).size >= 8 && !(dialog as SelectQuoteDialogFragment).mScrollListener!!.mIsLoading }
        assertEquals(8, quotes(dialog).distinct().size)
    }

    @Test
    fun languageActionsWritePrefsThatSelectQuoteHonours() {
        val menu = activity.mToolbar.menu
        // English defaults to true and is turned off, while Tagalog is turned on, as the prefs
        // assertions below check.
        menu.performIdentifierAction(R.id.action_lang_english, 0)
        menu.performIdentifierAction(R.id.action_lang_tagalog, 0)
        val prefs = activity.defaultSharedPreferences
        assertFalse(prefs.getBoolean(SmsQuoteApplication.PREF_LANG_ENGLISH, true))
        assertTrue(prefs.getBoolean(SmsQuoteApplication.PREF_LANG_TAGALOG, false))
        val dialog = activity.openTool(R.id.action_select_quote, SelectQuoteDialogFragment.TAG)
        dialog.list.pageUntil { tags(dialog) == allTags }
        dialog.list.row(1).performClick()
        // With Tagalog chosen, the Love tag is expected to give these Tagalog quotes.
        waitUntil { quotes(dialog) == listOf("Ang tunay na kaibigan ay laging nandiyan.", "Ang pag-ibig ay hindi minamadali.") }
    }

    @Test
    fun freeFontDownloadsIntoCacheAndDrawsTheQuote() {
        // Page 1 of the text family dialog holds the free fonts.
        val free = activity.openTool(R.id.action_text_family, TextFamilyDialogFragment.TAG).page<FreeFontFragment>(1)
        free.list.pageUntil { fonts(free) == listOf("DejaVuSerif", "DejaVuSans", "DejaVuSansMono", "DejaVuSerifCondensed") }
        free.list.row(0).findViewById<View>(R.id.download_btn).performClick()
        val adapter = free.list.adapter as FontItemAdapter
        val holder = free.list.findViewHolderForAdapterPosition(0) as FontItemAdapter.ViewHolder
        val state = { listOf(holder.itemView.findViewById<View>(R.id.download_btn).isEnabled, holder.itemView.findViewById<View>(R.id.progress_bar).visibility) }
        // Binding the holder to row 1 shows the idle state. Binding it back to row 0 shows the
        // download still in progress, so the state follows the position and not the recycled view.
        adapter.bindViewHolder(holder, 1)
        assertEquals(listOf(true, View.GONE), state())
        adapter.bindViewHolder(holder, 0)
        assertEquals(listOf(false, View.VISIBLE), state())
        val folder = File(activity.cacheDir, "DejaVuSerif")
        // The download is done once exactly one Font row exists and the button is hidden. The
        // files land in a folder named after the font inside the cache folder.
        waitUntil { fontRows("DejaVuSerif") == 1 && free.list.row(0).findViewById<View>(R.id.download_btn).visibility == View.GONE }
        assertEquals(setOf("font.ttf", "font.png", "OFL.txt"), folder.list()!!.toSet())
        assertTrue(File(folder, "font.ttf").length() > 0)
        free.list.row(0).performClick()
        // Tapping the downloaded font points the quote's fontPath at its ttf file.
        assertEquals(File(folder, "font.ttf").path, activity.quote.data.fontPath)
    }

    @Test
    fun freeBackgroundOfACategoryDownloadsCropsAndSetsTheCanvas() {
        val dialog = activity.openTool(R.id.action_background_image, BackgroundImageDialogFragment.TAG)
        // The category list is looked up by tag in the dialog's child manager, not reached through
        // the pager.
        val categories = dialog.childFragmentManager.findFragmentByTag(BrowseCategoryFragment.TAG)!!
        val free = dialog.page<FreeBackgroundFragment>(0)
        val locked = dialog.page<LockedBackgroundFragment>(1)
        categories.list.pageUntil { categories.list.adapter.itemCount == 4 }
        // Before a category is chosen, free images are 1, 2, 4, 6 and 7. Choosing category row 1
        // narrows them to 4, and the locked list to 5.
        free.list.pageUntil { images(free) == listOf("1", "2", "4", "6", "7") }
        val categoryButton = dialog.view!!.findViewById<View>(R.id.category_selection_btn)
        // The category button stays hidden until a category is chosen.
        assertEquals(View.GONE, categoryButton.visibility)
        categories.list.row(1).performClick()
        waitUntil { images(free) == listOf("4") && images(locked) == listOf("5") }
        assertEquals(View.VISIBLE, categoryButton.visibility)
        free.list.row(0).performClick()
        val crop = { activity.supportFragmentManager.findFragmentByTag(CropDialogFragment.TAG) as CropDialogFragment? }
        // The crop dialog only appears after the image has been saved as background-image/4.jpeg.
        waitUntil { crop()?.view != null }
        assertTrue(File(activity.cacheDir, "background-image/4.jpeg").length() > 0)
        crop()!!.click(R.id.ok_btn)
        val background = activity.findViewById<ImageView>(R.id.backgroundImageView)
        waitUntil { background.drawable is BitmapDrawable && crop() == null }
        // Confirming the crop sets a bitmap on the canvas background and leaves a non-empty .crop
        // file under the cache's crop folder.
        assertTrue(File(activity.cacheDir, "crop").listFiles()!!.any { it.name.endsWith(".crop") && it.length() > 0 })
    }

    @Test
    fun backgroundThatFailsToDownloadOpensNoCropAndCanBeTappedAgain() {
        val free = activity.openTool(R.id.action_background_image, BackgroundImageDialogFragment.TAG).page<FreeBackgroundFragment>(0)
        free.list.pageUntil { images(free).size == 5 }
        val adapter = free.list.adapter as BackgroundImageAdapter
        // Points row 0 at a file the server does not have. notifyItemChanged rebinds the row with
        // the new URL.
        adapter.mData[0] = adapter.mData[0].copy(url = "http://localhost:8765/files/images/missing.png")
        adapter.notifyItemChanged(0)
        free.list.row(0).performClick()
        // The row is disabled while the download runs. After the failure it must be enabled again,
        // with no crop dialog and no saved jpeg.
        assertFalse(free.list.row(0).isEnabled)
        waitUntil { free.list.row(0).isEnabled && free.list.row(0).findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(CropDialogFragment.TAG))
        assertFalse(File(activity.cacheDir, "background-image/1.jpeg").exists())
    }

    @Test
    fun retainedLockedBackgroundsLoadAgainInItsNewView() {
        val dialog = activity.openTool(R.id.action_background_image, BackgroundImageDialogFragment.TAG)
        val locked = dialog.page<LockedBackgroundFragment>(1)
        locked.list.pageUntil { images(locked) == listOf("3", "5", "8", "9") }
        // Detaching and attaching again gives the fragment a new view, and its data must load into
        // that view.
        dialog.childFragmentManager.beginTransaction().detach(locked).commitNow()
        dialog.childFragmentManager.beginTransaction().attach(locked).commitNow()
        locked.list.pageUntil { images(locked) == listOf("3", "5", "8", "9") }
    }

    @Test
    fun listsStopLoadingWhenTheServerFailsAndPullToRefreshLoadsAgain() {
        val app = activity.application as SmsQuoteApplication
        val session = app.mJsonRPC2Session
        val calls = AtomicInteger()
        // Every send is counted and then throws. The counts waited on below are 1 for select, at
        // least 3 after both font pages, and at least 6 after the three background lists.
        app.mJsonRPC2Session = object : JSONRPC2Session(session.url) {
            override fun send(request: JSONRPC2Request): JSONRPC2Response = calls.incrementAndGet().let { throw JSONRPC2SessionException("down") }
        }
        // A list counts as stopped when its listener is not loading and its swipe layout is not
        // refreshing.
        val stopped = { f: Fragment, listener: StaggeredGridLayoutScrollListener ->
            !listener.mIsLoading && !f.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing }
        val select = activity.openTool(R.id.action_select_quote, SelectQuoteDialogFragment.TAG) as SelectQuoteDialogFragment
        waitUntil { calls.get() >= 1 && stopped(select, select.mScrollListener!!) }
        select.click(R.id.ok_btn)
        val fontDialog = activity.openTool(R.id.action_text_family, TextFamilyDialogFragment.TAG)
        val free = fontDialog.page<FreeFontFragment>(1)
        val locked = fontDialog.page<LockedFontFragment>(2)
        waitUntil { calls.get() >= 3 && stopped(free, free.mScrollListener) && stopped(locked, locked.mScrollListener) }
        fontDialog.click(R.id.ok_btn)
        val dialog = activity.openTool(R.id.action_background_image, BackgroundImageDialogFragment.TAG)
        val categories = dialog.childFragmentManager.findFragmentByTag(BrowseCategoryFragment.TAG) as BrowseCategoryFragment
        val freeImages = dialog.page<FreeBackgroundFragment>(0)
        val lockedImages = dialog.page<LockedBackgroundFragment>(1)
        waitUntil { calls.get() >= 6 && stopped(categories, categories.mScrollListener) &&
                stopped(freeImages, freeImages.mScrollListener) && stopped(lockedImages, lockedImages.mScrollListener) }
        // Puts the real session back, so a pull to refresh on the locked images must load them
        // from the start.
        app.mJsonRPC2Session = session
        lockedImages.view!!.pullToRefresh()
        lockedImages.list.pageUntil { images(lockedImages) == listOf("3", "5", "8", "9") }
    }

    @Test
    fun lockedFontAndBackgroundNeedThePurchase() {
        val prefs = activity.defaultSharedPreferences
        val fontDialog = activity.openTool(R.id.action_text_family, TextFamilyDialogFragment.TAG)
        val lockedFonts = fontDialog.page<LockedFontFragment>(2)
        lockedFonts.list.pageUntil { fonts(lockedFonts).size == 4 }
        val download = { lockedFonts.list.row(0).findViewById<View>(R.id.download_btn) }
        // Before the purchase, tapping the locked download does nothing: the button stays enabled
        // and no font folder appears.
        download().performClick()
        assertTrue(download().isEnabled)
        assertFalse(File(activity.cacheDir, "DejaVuSansBold").exists())
        // Recording the fonts purchase stores PREF_UNLOCKED_FONTS. After that, the same tap
        // downloads the font.
        activity.onProductPurchased(SmsQuoteApplication.IN_APP_UNLOCKED_FONTS, null)
        assertTrue(prefs.contains(SmsQuoteApplication.PREF_UNLOCKED_FONTS))
        download().performClick()
        waitUntil { fontRows("DejaVuSansBold") == 1 && File(activity.cacheDir, "DejaVuSansBold/OFL.txt").exists() }
        fontDialog.click(R.id.ok_btn)

        val dialog = activity.openTool(R.id.action_background_image, BackgroundImageDialogFragment.TAG)
        val locked = dialog.page<LockedBackgroundFragment>(1)
        locked.list.pageUntil { images(locked) == listOf("3", "5", "8", "9") }
        val image = File(activity.cacheDir, "background-image/3.jpeg")
        locked.list.row(0).performClick()
        // A locked background also does nothing before its purchase: the row stays enabled and no
        // image is saved.
        assertTrue(locked.list.row(0).isEnabled)
        assertFalse(image.exists())
        activity.onProductPurchased(SmsQuoteApplication.IN_APP_UNLOCKED_BACKGROUND, null)
        assertTrue(prefs.contains(SmsQuoteApplication.PREF_UNLOCKED_BACKGROUND))
        locked.list.row(0).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(CropDialogFragment.TAG) != null }
        assertTrue(image.length() > 0)
    }

    @Test
    fun scrollListenersAskEachCursorOnceAndOnlyNearTheEnd() {
        val listener = StaggeredGridLayoutScrollListener {}
        assertFalse(listener.cursorLoadedOrLoading(""))
        assertTrue(listener.cursorLoadedOrLoading("3"))
        // Once loading is cleared, the empty current cursor counts as loaded and "3" does not.
        // reset() brings back the empty cursor and the not-loading state.
        listener.mIsLoading = false
        assertTrue(listener.cursorLoadedOrLoading(""))
        assertFalse(listener.cursorLoadedOrLoading("3"))
        listener.mCursor = "3"
        listener.reset()
        assertEquals("", listener.mCursor)
        assertFalse(listener.mIsLoading)
        assertFalse(listener.cursorLoadedOrLoading("3"))

        // The same scroll check runs for a linear and a staggered manager, each with its matching
        // listener.
        for (manager in listOf(LinearLayoutManager(activity), StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL))) {
            val asked = mutableListOf<String>()
            val scroll = if (manager is LinearLayoutManager) LinearLayoutScrollListener { asked += it }
                         else StaggeredGridLayoutScrollListener { asked += it }
            // "9" is the cursor the listener must pass to its callback once the end is reached.
            scroll.mCursor = "9"
            val list = RecyclerView(activity).apply {
                layoutManager = manager
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun getItemCount() = 40
                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                    // Each row is at least 100 pixels tall, so 40 rows overflow the screen and the
                    // top of the list is far from the end.
                    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int) =
                            object : RecyclerView.ViewHolder(View(activity).apply { minimumHeight = 100 }) {}
                }
            }
            activity.setContentView(list)
            idle()
            // At the top, nothing is asked. At the end while loading, nothing is asked. At the end
            // once loading is cleared, the listener asks for "9" exactly once.
            scroll.onScrolled(list, 0, 0)
            assertEquals(emptyList<String>(), asked)
            list.scrollToPosition(39)
            idle()
            scroll.mIsLoading = true
            scroll.onScrolled(list, 0, 0)
            assertEquals(emptyList<String>(), asked)
            scroll.mIsLoading = false
            scroll.onScrolled(list, 0, 0)
            assertEquals(listOf("9"), asked)
        }
    }

    @Test
    fun fontDownloadStaysInsideItsOwnCacheFolder() {
        val cache = activity.cacheDir
        // The adapter is built directly with a callback that ignores its arguments.
        val adapter = FontItemAdapter(activity, false) { _, _ -> }
        // The names cover a parent escape, an empty name, a dot, and a sibling folder whose name
        // begins with the cache folder's name. Each download is awaited with get(). No Font row
        // may appear, and no file may land in the cache root or beside it.
        for (name in listOf("../x", "", ".", "../${cache.name}2")) {
            adapter.downloadFont(FontItem(font_id = name, name = name, font_path = "http://localhost:8765/files/fonts/DejaVuSans/font.ttf",
                    preview_path = "http://localhost:8765/files/images/grey.png", license_path = "http://localhost:8765/files/font-license.txt")).get()
            assertEquals(0, fontRows(name))
        }
        assertFalse(File(cache, "font.ttf").exists())
        assertFalse(File(cache.parentFile, "x").exists())
        assertFalse(File(cache.parentFile, "${cache.name}2").exists())
    }

    @Test
    fun serverListsPageOnceAndPullToRefreshStartsOver() {
        val select = activity.openTool(R.id.action_select_quote, SelectQuoteDialogFragment.TAG) as SelectQuoteDialogFragment
        select.list.pageUntil { tags(select) == allTags }
        // After pull to refresh, the tags must end exactly as allTags, so refreshing restarts
        // paging without repeating pages.
        select.view!!.pullToRefresh()
        select.list.pageUntil { tags(select).size >= 5 && !select.mScrollListener!!.mIsLoading }
        assertEquals(allTags, tags(select))
        select.click(R.id.ok_btn)

        val free = activity.openTool(R.id.action_text_family, TextFamilyDialogFragment.TAG).page<FreeFontFragment>(1)
        val names = listOf("DejaVuSerif", "DejaVuSans", "DejaVuSansMono", "DejaVuSerifCondensed")
        free.list.pageUntil { fonts(free) == names }
        free.view!!.pullToRefresh()
        // The same check for the free fonts: refreshing leaves the four names once each, in order.
        free.list.pageUntil { fonts(free).size >= 4 && !free.mScrollListener.mIsLoading }
        assertEquals(names, fonts(free))
    }
}
