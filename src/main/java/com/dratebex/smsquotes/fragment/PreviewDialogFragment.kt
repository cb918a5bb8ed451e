/*
 * Shows a full-width dialog with no title that previews an image file, whose path arrives in the
 * fragment arguments under ARG_FILE_PATH. onCreateDialog builds the bare window and onCreateView
 * inflates the layout. onStart widens the window, and onViewCreated loads the image, logs the
 * screen, shows or hides the ad and wires the cancel and share buttons. Both the image and the
 * share button read the same argument, so the path has to be set before the fragment is shown.
 */
package com.dratebex.smsquotes.fragment

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdView
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.SmsQuoteApplication
import com.dratebex.smsquotes.extensions.setupAds
import com.dratebex.smsquotes.extensions.shareImage
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.PreviewImageView

import java.io.File

import org.jetbrains.anko.defaultSharedPreferences

class PreviewDialogFragment : DialogFragment() {
    companion object {
        val TAG = "PreviewDialogFragment"
        val ARG_FILE_PATH = "ARG_FILE_PATH"
    }

    lateinit var mImageView : ImageView

    /**
     * Builds a plain Dialog with the title feature removed; requestFeature has to run before the
     * window gets any content, which is why it happens here, ahead of the view from onCreateView
     * being attached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog
    }

    /**
     * Runs once the dialog exists, so the width fills the screen while the height still follows
     * the content.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        );
    }
    /**
     * Keeps any view the superclass returns and otherwise inflates the preview layout without
     * attaching it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.dialog_fragment_preview, container, false)
        }
        return contentView;
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view!!.findViewById(R.id.top_label) as TextView).text = "Preview"

        // The path is read from the arguments Bundle; the share button rebuilds a File from the
        // same key on each click rather than reusing savedFile.
        val savedFile = File(arguments.getString(ARG_FILE_PATH))

        (activity as MainActivity).firebaseAnalytics.trackScreen(PreviewDialogFragment.TAG)
        // The cast requires image_view in the layout to be a PreviewImageView, although the field
        // only holds it as an ImageView.
        mImageView = view.findViewById(R.id.image_view) as PreviewImageView
        mImageView.setImageURI(Uri.fromFile(savedFile))

        // Only the presence of the unlock key is checked, not its stored value, so any value saved
        // under it hides the ad.
        if (context.defaultSharedPreferences.contains(SmsQuoteApplication.PREF_UNLOCKED_ALL)) {
            (view.findViewById(R.id.ad_view) as AdView).visibility = View.GONE
        } else {
            context.setupAds(view.findViewById(R.id.ad_view) as AdView)
        }
        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            dismiss()
        }
        (view.findViewById(R.id.share_btn) as ImageButton).setOnClickListener {
            context.shareImage(File(arguments.getString(PreviewDialogFragment.ARG_FILE_PATH)))
        }
    }
}
