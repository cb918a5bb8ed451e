/*
 * Base fragment holding an optional MovableTextView that subclasses or callers can set.
 */
package com.dratebex.smsquotes.extensions

import android.support.v4.app.Fragment
import com.dratebex.smsquotes.views.MovableTextView

open class FragmentWithMovableTextView : Fragment() {
    var quoteTextView: MovableTextView? = null

}
