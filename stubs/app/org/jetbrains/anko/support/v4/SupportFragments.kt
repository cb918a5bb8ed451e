// Stand-in for Anko's support-v4 part (org.jetbrains.anko.support.v4): only the members this app calls.
package org.jetbrains.anko.support.v4

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

val Fragment.act: FragmentActivity
    get() = activity

val Fragment.ctx: Context
    get() = activity
