// Stand-in for the APICloud engine's module base class, with only the members that modules here
// call. The engine itself is not rebuilt: whoever hosts the module hands activity results on to
// onActivityResult.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context context() {
        return mWebView.getContext();
    }

    public Activity activity() {
        return (Activity) mWebView.getContext();
    }

    /** Maps "fs://" to the app's files folder and keeps the rest of the path as given. */
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return context().getFilesDir().getPath() + "/" + path.substring("fs://".length());
        }
        return path;
    }

    /** Whether the page draws under a translucent status bar. */
    public boolean inImmerseState() {
        int flags = activity().getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
