// Stand-in for Google Mobile Ads' AdView under its shrunk name g: a view that loads ads of one size and unit. The
// stand-in's ad service fills every request: a load reports loaded to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class g extends FrameLayout {
    private e_2 adSize;
    private String adUnitId;
    private b_2 adListener;
    private boolean destroyed;

    public g(Context context) {
        super(context);
    }

    public void setAdSize(e_2 adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(b_2 adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad. */
    public void a(d_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.a();
                }
            }
        });
    }

    /** Resumes the view: nothing runs in the stand-in while it is paused. */
    public void a() {
    }

    /** Pauses the view. */
    public void b() {
    }

    /** Destroys the view: no load reports after this. */
    public void c() {
        destroyed = true;
    }
}
