// Stand-in for the AdMob banner view of Google Play services ads, which no registry serves here.
// An ad service is not rebuilt: this view takes the banner's place and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
