// Stand-in for the ad service: it shows no ad.
package com.belvetra.musicayletras.baruwe;

import android.content.Context;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadAd(Context context, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
