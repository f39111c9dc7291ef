// Stand-in for the recorder screen's top bar helper: whether the page shows under the status bar.
package com.aliyun.apsaravideo.recorder.util;

public class TopBarUtils {

    public static boolean mIsStatusBar;
}
