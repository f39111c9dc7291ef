// Stand-in for the APICloud engine's call context: the parameters of one JavaScript call, and the
// way back to its callback, here whoever made the context.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject mParams;
    private Consumer<JSONObject> mCallback;

    public UZModuleContext(String params, Consumer<JSONObject> callback) throws JSONException {
        mParams = new JSONObject(params);
        mCallback = callback;
    }

    public int optInt(String name, int defaultValue) {
        return mParams.optInt(name, defaultValue);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return mParams.optBoolean(name, defaultValue);
    }

    /** Hands the reply to the callback; with deleteCallback, later replies are dropped. */
    public void success(JSONObject json, boolean deleteCallback) {
        if (mCallback != null) {
            mCallback.accept(json);
        }
        if (deleteCallback) {
            mCallback = null;
        }
    }
}
