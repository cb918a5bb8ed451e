/*
 * Shows a "Text Family" dialog with a tabbed pager of three font pages: Downloaded, Free and
 * Locked. Each page fragment is handed the activity's quote text view as it is added to the
 * adapter. The dialog reports its screen to analytics when its view is created. Both buttons close
 * the dialog and bring back the activity's toolbar.
 */
package com.dratebex.smsquotes.fragment

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.FragmentWithMovableTextView
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.CommonDialogFragment
import com.dratebex.smsquotes.views.MovableTextView
import com.dratebex.smsquotes.views.QuoteFrameLayout

class TextFamilyDialogFragment : CommonDialogFragment() {
    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout
    override var layoutResId = R.layout.dialog_fragment_text_family

    /**
     * Resolved on first access through the host activity's quote frame layout, so it must not be
     * read before the fragment is attached; setupViewPager is its first reader here.
     */
    val quoteTextView: MovableTextView by lazy {
        ((activity as Activity)
                .findViewById<View>(R.id.quoteFrameLayout) as QuoteFrameLayout)
                .findViewById<View>(R.id.quoteTextView) as MovableTextView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view!!.findViewById<View>(R.id.top_label) as TextView).text = "Text Family"


        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)

        viewPager = view.findViewById<View>(R.id.view_pager) as ViewPager

        tabLayout = view.findViewById<View>(R.id.tab_layout) as TabLayout
        tabLayout.setupWithViewPager(viewPager)

        setupViewPager(viewPager)

        (view.findViewById<View>(R.id.cancel_btn) as ImageButton).setOnClickListener {
            // Only cancel requests a redraw of the quote view before closing; OK just dismisses.
            quoteTextView.invalidate()
            dismiss()
            (activity as MainActivity).showToolbar()
        }

        (view.findViewById<View>(R.id.ok_btn) as ImageButton).setOnClickListener {
            dismiss()
            (activity as MainActivity).showToolbar()
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Uses the child fragment manager because the pages are nested inside this dialog
        // fragment.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(DownloadedFontFragment(), "Downloaded")
        adapter.addFragment(FreeFontFragment(), "Free")
        adapter.addFragment(LockedFontFragment(), "Locked")
        viewPager.adapter = adapter
    }


    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        /**
         * Parallel to the title list: index 0 is the Downloaded page and its title, in insertion
         * order.
         */
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        /**
         * Fragments arrive only through here, so every page is given the same quote text view.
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

    companion object {
        val TAG: String = "TextFamilyDialogFragment"
    }
}
