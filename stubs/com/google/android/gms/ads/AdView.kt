// Stand-in for the ad service's banner view, which can't be had here: a plain view that a layout
// can hold. It loads and shows no ads; loadAd only keeps the request as the view's tag.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        tag = request
    }
}
