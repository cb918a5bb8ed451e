/*
 * Lets the user pick a background image from two swipeable tabs (free and locked images) or narrow
 * both tabs by a category chosen in an overlaid browser. When the view is created, the child
 * fragments are built and their click callbacks are wired before the fragments are handed to the
 * pager adapter. Picking an image closes this dialog and opens a crop dialog with a bitmap read
 * from the cache directory. Picking a category refilters both tabs and swaps the browser back for
 * its button. The adapter passes the shared quote text view to each tab fragment as it is added.
 */
package com.dratebex.smsquotes.fragment

import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.FragmentWithMovableTextView
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.server.BackgroundImageItem
import com.dratebex.smsquotes.views.CommonDialogFragment
import com.dratebex.smsquotes.views.MovableTextView
import com.dratebex.smsquotes.views.QuoteFrameLayout
import lib.monmonja.library.extensions.getBitmapAndScaleWithHeight
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.act
import org.jetbrains.anko.support.v4.ctx
import java.io.File

class BackgroundImageDialogFragment : CommonDialogFragment() {
    companion object {
        val TAG = "BackgroundImageDialogFragment"
    }

    override var layoutResId: Int = R.layout.dialog_fragment_select_background

    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout

    lateinit var freeBackgroundFragment: FreeBackgroundFragment
    lateinit var lockedBackgroundFragment: LockedBackgroundFragment
    lateinit var browseCategoryFragment: BrowseCategoryFragment

    /**
     * Looked up lazily in the activity's view tree; the first access happens in
     * ViewPagerAdapter.addFragment, so the activity's layout must already contain quoteFrameLayout
     * by then.
     */
    val quoteTextView: MovableTextView by lazy {
        (activity.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout).findViewById(R.id.quoteTextView) as MovableTextView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view!!.findViewById(R.id.top_label) as TextView).text = "Background"

        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)
        // Must run before setupViewPager, which adds the fragments created here; reading a
        // lateinit field that was never set would throw.
        setupViewFragments(view)
        viewPager = view.findViewById(R.id.view_pager) as ViewPager
        tabLayout = view.findViewById(R.id.tab_layout) as TabLayout
        // The tab titles come from getPageTitle of the adapter set on the next line.
        tabLayout.setupWithViewPager(viewPager)
        setupViewPager(viewPager)

        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            // Only the cancel path redraws the quote text view before closing.
            quoteTextView.invalidate()
            dismiss()
            (activity as MainActivity).showToolbar()
        }

        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            dismiss()
            (activity as MainActivity).showToolbar()
        }

        (view.findViewById(R.id.category_selection_btn) as Button).setOnClickListener {
            // Opens the category browser over the tabs; the category callback in
            // setupViewFragments hides it again and restores this button.
            browseCategoryFragment.view!!.visibility = View.VISIBLE
            (view.findViewById(R.id.category_selection_btn) as Button).visibility = View.GONE
        }
    }

    /**
     * Creates the three child fragments, wires their callbacks, and adds the category browser into
     * frame_layout on the child back stack.
     */
    private fun setupViewFragments(view : View) {
        freeBackgroundFragment = FreeBackgroundFragment()
        lockedBackgroundFragment = LockedBackgroundFragment()
        browseCategoryFragment = BrowseCategoryFragment()

        //listener
        freeBackgroundFragment.mItemClick = { item ->
            dismiss()
            openCropFragment(item)
        }
        lockedBackgroundFragment.mItemClick = { item ->
            dismiss()
            openCropFragment(item)
        }

        // The same category name is passed to both tabs, so the free and locked lists stay
        // filtered alike.
        browseCategoryFragment.mItemClick = { item ->
            freeBackgroundFragment.resetListWithCategory(item.name.toString())
            lockedBackgroundFragment.resetListWithCategory(item.name.toString())

            browseCategoryFragment.view!!.visibility = View.GONE
            (view.findViewById(R.id.category_selection_btn) as Button).visibility = View.VISIBLE
        }

        //setup
        childFragmentManager.beginTransaction()
                .add(R.id.frame_layout, browseCategoryFragment, BrowseCategoryFragment.TAG)
                .addToBackStack(browseCategoryFragment::class.java.simpleName)
                .commit()
    }

    fun openCropFragment(item: BackgroundImageItem) {
        val cropDialogFragment = CropDialogFragment()
        // For an item with id 42 the path is cacheDir/background-image/42.jpeg; this method only
        // reads that file and never writes it.
        val fileDir = File(act.cacheDir, "background-image")
        val imgFile = File(fileDir, "${item.id}.jpeg")
        val uri = Uri.fromFile(imgFile)
        // The height is 300 dp converted to pixels, so 900 px on a screen with density 3.
        cropDialogFragment.imageBitmap = getBitmapAndScaleWithHeight(ctx, uri, activity.dip(300))
        // Shown on the activity's fragment manager rather than the child manager, because the
        // callbacks dismiss this dialog just before calling here.
        cropDialogFragment.show(activity.supportFragmentManager, CropDialogFragment.TAG)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(freeBackgroundFragment, "Free")
        adapter.addFragment(lockedBackgroundFragment, "Locked")
        viewPager.adapter = adapter
    }

    /**
     * Tabs and titles are kept in two parallel lists, so an index gives both a tab's fragment and
     * its title, in the order they were added.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = arrayListOf<Fragment>()
        private val mFragmentTitleList = arrayListOf<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Takes FragmentWithMovableTextView so it can give each tab the shared quote text view;
         * the first call triggers the lazy lookup.
         */
        fun addFragment(fragment: FragmentWithMovableTextView, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
            fragment.quoteTextView = quoteTextView
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }
}
