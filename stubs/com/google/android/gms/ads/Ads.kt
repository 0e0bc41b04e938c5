// Stand-in for Google's ads SDK, which is not served. With no ad service, every load fails, after
// loadAd returns.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    /**
     * Ignores the request, which the real AdView uses to load an ad.
     */
    fun loadAd(request: AdRequest) {
        post { adListener?.onAdFailedToLoad(3) }
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}
