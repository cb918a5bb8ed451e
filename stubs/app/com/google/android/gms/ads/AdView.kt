// Stand-in for the Mobile Ads SDK's banner view, which can't run here: a plain view that shows no
// ad and calls no network; it only keeps the last request it was given.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null

    fun loadAd(adRequest: AdRequest) {
        request = adRequest
    }
}
