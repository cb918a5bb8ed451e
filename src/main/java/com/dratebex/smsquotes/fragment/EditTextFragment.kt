/*
 * Shows a full-screen dialog that edits the quote drawn by the activity's movable text view, live:
 * each keystroke is written into that view's data and the view is redrawn. When the view is
 * created, it hides the toolbar, saves the starting quote and fills the edit field with it. Cancel
 * puts the saved quote back, while OK and back only close the dialog and keep the edits. All three
 * paths call the overridden dismiss, which shows the toolbar again.
 */
package com.dratebex.smsquotes.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.dratebex.smsquotes.MainActivity
import com.dratebex.smsquotes.R
import com.dratebex.smsquotes.extensions.trackScreen
import com.dratebex.smsquotes.views.MovableTextView
import com.dratebex.smsquotes.views.QuoteFrameLayout

class EditTextFragment : DialogFragment(), TextWatcher  {
    /**
     * Resolved on first use, which comes in onViewCreated once the activity is attached; the text
     * view is found inside the quote frame layout.
     */
    val quoteTextView by lazy {
        (activity.findViewById(R.id.quoteFrameLayout) as QuoteFrameLayout)
                .findViewById(R.id.quoteTextView) as MovableTextView
    }

    /**
     * Quote text captured when the dialog opens, so cancel can revert every live edit made since.
     */
    var originalQuote = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity, R.style.TransparentDialog)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = super.onCreateView(inflater, container, savedInstanceState)
        dialog.setTitle("Edit Text")

        // Inflates the edit layout only when the superclass supplies no view.
        if (view == null) {
            view = inflater!!.inflate(R.layout.dialog_fragment_edit_text, container, false)
        }

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).mToolbar.visibility = View.GONE

        (view!!.findViewById(R.id.top_label) as TextView).setText("Edit Text")

        (activity as MainActivity).firebaseAnalytics.trackScreen(TAG)

        (view.findViewById(R.id.edit_text) as EditText).let {
            it.addTextChangedListener(this)

            originalQuote = quoteTextView.data.quote

            it.setText(quoteTextView.data.quote)
            // Puts the cursor at the end of the text: a 12-character quote gives selection 12 to
            // 12.
            it.setSelection(it.text.length, it.text.length)
        }

        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            quoteTextView.data.quote = originalQuote
            quoteTextView.invalidate()

            dismiss()
        }

        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener {
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back is consumed by returning true, so it only runs this dismiss and keeps the edits;
        // other keys return false and get their normal handling.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialogInterface, keyCode, keyEvent ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    dismiss()
                    return@OnKeyListener true
                }
            }

            return@OnKeyListener false
        })
    }

    override fun dismiss() {
        super.dismiss()

        (activity as MainActivity).showToolbar()
    }

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * Copies the whole current text on each change instead of applying the changed range.
     */
    override fun onTextChanged(txt: CharSequence?, p1: Int, p2: Int, p3: Int) {
        quoteTextView.data.quote = txt.toString()
        quoteTextView.invalidate()
    }

    companion object {
        /**
         * Sent to analytics as the screen name.
         */
        var TAG = "EditTextFragment"
    }
}
