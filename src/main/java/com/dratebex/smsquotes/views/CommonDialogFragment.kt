/*
 * Base for full-window dialogs: it builds a title-less Dialog in the TransparentDialog style with
 * the soft keyboard hidden, and inflates the subclass's layoutResId whenever the superclass gives
 * no view. While the dialog is shown, the host's toolbar is hidden, and dismiss() brings it back.
 * The host must be MainActivity, or the casts fail.
 */
package com.dratebex.smsquotes.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R

abstract class CommonDialogFragment : DialogFragment() {

    /**
     * Created on first use from the host activity, so it must not be read before the fragment is
     * attached.
     */
    val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(activity as Context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity as Context, R.style.TransparentDialog)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        var view = super.onCreateView(inflater, container, savedInstanceState)

        if (view == null) {
            view = inflater!!.inflate(layoutResId, container, false)
        }
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).mToolbar.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Sending the back key through dismiss() keeps the toolbar restore on that path; other
        // keys return false and get default handling.
        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            } else {
                false
            }
        }
    }

    override fun dismiss() {
        super.dismiss()
        (activity as MainActivity).showToolbar()
    }

    abstract var layoutResId: Int
}
