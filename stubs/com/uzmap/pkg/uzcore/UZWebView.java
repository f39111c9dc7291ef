// Stand-in for the APICloud engine's page view, which no registry serves: a plain WebView on the
// page's activity, from which UZModule takes its context.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {

    public UZWebView(Context context) {
        super(context);
    }
}
