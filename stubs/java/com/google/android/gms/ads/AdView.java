// Stand-in for Google Mobile Ads (not served on the registry): an empty banner view that never
// loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner requested (stand-in: none loads)");
    }

    public void destroy() {
    }
}
