/*
 * Public static fields only, with no methods or instances, so they act as process-wide state: any
 * class may read or overwrite them, and each holds whatever its last writer stored until the
 * process ends.
 */
package com.dorrobex.qupaimodule;

import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;

/**
 * The recording options of the last record call, as QuPaiModule maps them from JavaScript.
 */
public class AliYunConfig {

    public static int ResolutionMode;
    public static int RatioMode;
    public static int RecordMode;
    public static boolean BeautyStatus;
    public static int BeautyLevel;
    /**
     * Enum fields such as this one start as null until something assigns them, while the int
     * fields start at 0 and the boolean fields at false.
     */
    public static CameraType mCameraType;
    public static FlashType mFlashType;
    public static boolean NeedClip;
    // Durations in seconds.
    public static int MinDuration;
    public static int MaxDuration;
    public static VideoQuality mVideoQuality;
    public static int gop;
    public static int MinVideoDuration;
    public static int MaxVideoDuration;
    public static int MinCropDuration;
    public static int FrameRate;
    public static VideoDisplayMode mScaleMode;
    public static boolean mIsImport;
    public static int recordRotation;
}
