// Stand-in for Aliyun's recorder screen, which drives the camera and is not rebuilt: an empty
// Activity that the module starts for result, with the extra key that the module names.
package com.aliyun.apsaravideo.recorder;

import android.app.Activity;

public class AliyunVideoRecorder extends Activity {

    public static final String ZHAOFEI_RECORD_ROTATION = "record_rotation";
}
