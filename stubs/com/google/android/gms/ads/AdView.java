// Stand-in for the Mobile Ads banner view: it checks its layout attributes and shows an empty banner-sized box.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final String adSize;
    private final String adUnitId;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                res.getIdentifier("adSize", "attr", pkg), res.getIdentifier("adUnitId", "attr", pkg) });
        adSize = a.getString(0);
        adUnitId = a.getString(1);
        a.recycle();
    }

    /**
     * Only checks the attributes; unlike the real view, it requests and shows no ad.
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Always 320 by 50 dp, whatever adSize says.
        setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
                resolveSize((int) (50 * density), heightMeasureSpec));
    }
}
