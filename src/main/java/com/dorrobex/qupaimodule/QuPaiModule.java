/*
 * Bridges a JavaScript web view to a native video recorder and manages a folder of finished clips.
 * jsmethod_record turns loosely numbered JS options into recorder settings, keeps the caller's
 * context in mJsCallback and starts the recorder activity. onActivityResult later moves the
 * returned clip into VIDEOPATH under a timestamp name and answers that same context through
 * success or error, which then clear it. The cache methods measure or delete VIDEOPATH, so the
 * result handler recreates the folder before writing into it. Each JS entry point replies with a
 * JSON object whose "status" flag reports the outcome.
 */
package com.dorrobex.qupaimodule;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.aliyun.apsaravideo.recorder.AliyunVideoRecorder;
import com.aliyun.apsaravideo.recorder.util.TopBarUtils;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;
import com.aliyun.svideo.sdk.external.struct.snap.AliyunSnapVideoParam;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class QuPaiModule extends UZModule {

    /**
     * Request code for the recorder activity; onActivityResult ignores results that carry any
     * other code.
     */
    static final int RECORD_REQUEST_CODE = 100;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Context of the pending jsmethod_record call; success and error reply to it once and then set
     * it to null, so a later result without a new record call sends nothing.
     */
    private UZModuleContext mJsCallback;
    public static String VIDEOPATH;
    // 手动申请权限
    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    public QuPaiModule(UZWebView webView) {
        super(webView);
        VIDEOPATH = makeRealPath("fs://qupai/");
        File file = new File(VIDEOPATH);
        // mkdir creates only the last path segment, so this relies on the parent folder already
        // existing.
        if (!file.exists()){
            file.mkdir();
        }
    }

    /**
     * 判断权限
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_permissionCheck(UZModuleContext moduleContext) {
        // Runtime permission checks only apply from Android M; older versions grant at install
        // time, so the else branch reports true directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否授予录制权限
            boolean result = true;
            // Every listed permission must be granted; one missing entry makes the result false.
            for (String permission : permissionManifest) {
                int res = PermissionChecker.checkSelfPermission(context(), permission);
                if (res != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
            }
            if (!result) {
                // The grant dialog runs asynchronously, so the reply below is sent at once with
                // status false and does not report the user's choice; JS has to call again to
                // learn the new state.
                ActivityCompat.requestPermissions(activity(), permissionManifest, PERMISSION_REQUEST_CODE);
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", false);
                    moduleContext.success(ret, true);
                } catch (Exception e) {
                }
            } else {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("status", true);
                    moduleContext.success(ret, true);
                } catch (Exception e) {
                }
            }
        } else {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                moduleContext.success(ret, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 调用开始拍摄
     *
     * @param moduleContext
     */
    @UzJavascriptMethod
    public void jsmethod_record(UZModuleContext moduleContext) {
        // Saved before the recorder starts so onActivityResult can answer this call later.
        mJsCallback = moduleContext;
        TopBarUtils.mIsStatusBar = inImmerseState();
        // JS values are 1-based while the recorder uses 0-based modes; for example 3 maps to 2,
        // and the default 2 or any unknown value maps to 1.
        int resolutionMode = moduleContext.optInt("resolutionMode", 2);
        if (resolutionMode == 1) {
            AliYunConfig.ResolutionMode = 0;
        } else if (resolutionMode == 2) {
            AliYunConfig.ResolutionMode = 1;
        } else if (resolutionMode == 3) {
            AliYunConfig.ResolutionMode = 2;
        } else if (resolutionMode == 4) {
            AliYunConfig.ResolutionMode = 3;
        } else {
            AliYunConfig.ResolutionMode = 1;
        }

        int ratioMode = moduleContext.optInt("ratioMode", 2);
        if (ratioMode == 1) {
            AliYunConfig.RatioMode = 0;
        } else if (ratioMode == 2) {
            AliYunConfig.RatioMode = 1;
        } else if (ratioMode == 3) {
            AliYunConfig.RatioMode = 2;
        } else {
            AliYunConfig.RatioMode = 1;
        }

        // The recorder's order differs from the JS order: 1 maps to 2, 2 to 0, 3 to 1, and
        // anything else falls back to 2.
        int recordMode = moduleContext.optInt("recordMode", 1);
        if (recordMode == 1) {
            AliYunConfig.RecordMode = 2;
        } else if (recordMode == 2) {
            AliYunConfig.RecordMode = 0;
        } else if (recordMode == 3) {
            AliYunConfig.RecordMode = 1;
        } else {
            AliYunConfig.RecordMode = 2;
        }
        AliYunConfig.BeautyStatus = moduleContext.optBoolean("beautyStatus", true);
        int beautyLevel = moduleContext.optInt("beautyLevel", 80);
        // Clamps into 0..100; for example 150 becomes 100 and -5 becomes 0.
        if (beautyLevel > 100) {
            beautyLevel = 100;
        } else if (beautyLevel < 0) {
            beautyLevel = 0;
        }
        AliYunConfig.BeautyLevel = beautyLevel;
        boolean isCameraBack = moduleContext.optBoolean("isCameraBack", false);
        if (isCameraBack) {
            AliYunConfig.mCameraType = CameraType.BACK;
        } else {
            AliYunConfig.mCameraType = CameraType.FRONT;
        }
        // Values outside 1..4 fall back to AUTO, the same as the default 1.
        int flashType = moduleContext.optInt("flashType", 1);
        if (flashType == 1) {
            AliYunConfig.mFlashType = FlashType.AUTO;
        } else if (flashType == 2) {
            AliYunConfig.mFlashType = FlashType.OFF;
        } else if (flashType == 3) {
            AliYunConfig.mFlashType = FlashType.ON;
        } else if (flashType == 4) {
            AliYunConfig.mFlashType = FlashType.TORCH;
        } else {
            AliYunConfig.mFlashType = FlashType.AUTO;
        }
        AliYunConfig.NeedClip = true;
        // Durations arrive in seconds and are multiplied by 1000 in the builder below, so the
        // default maxDuration 30 becomes 30000 ms.
        AliYunConfig.MinDuration = moduleContext.optInt("minDuration", 2);
        AliYunConfig.MaxDuration = moduleContext.optInt("maxDuration", 30);
        // Unknown values fall back to HD, while a missing value gives LD through the default 1.
        int videoQuality = moduleContext.optInt("videoQuality", 1);
        if (videoQuality == 1) {
            AliYunConfig.mVideoQuality = VideoQuality.LD;
        } else if (videoQuality == 2) {
            AliYunConfig.mVideoQuality = VideoQuality.SD;
        } else if (videoQuality == 3) {
            AliYunConfig.mVideoQuality = VideoQuality.HD;
        } else if (videoQuality == 4) {
            AliYunConfig.mVideoQuality = VideoQuality.SSD;
        } else {
            AliYunConfig.mVideoQuality = VideoQuality.HD;
        }
        AliYunConfig.gop = moduleContext.optInt("gop", 5);
        // The composed-video and crop limits all reuse the record limits, so a single pair of JS
        // values controls every stage.
        AliYunConfig.MinVideoDuration = AliYunConfig.MinDuration;
        AliYunConfig.MaxVideoDuration = AliYunConfig.MaxDuration;
        AliYunConfig.MinCropDuration = AliYunConfig.MinDuration;
        AliYunConfig.FrameRate = moduleContext.optInt("frameRate", 25);
        int scaleMode = moduleContext.optInt("scaleMode", 1);
        // Only 2 selects SCALE; every other value, including the default 1, selects FILL.
        if (scaleMode == 2) {
            AliYunConfig.mScaleMode = VideoDisplayMode.SCALE;
        } else {
            AliYunConfig.mScaleMode = VideoDisplayMode.FILL;

        }
        AliYunConfig.mIsImport = moduleContext.optBoolean("isImport", true);
        // Default -1 is passed through unchanged to the recorder's rotation extra.
        AliYunConfig.recordRotation = moduleContext.optInt("recordRotation", -1);
        //读取配置项
        AliyunSnapVideoParam mRecordParam = new AliyunSnapVideoParam.Builder()
                .setResolutionMode(AliYunConfig.ResolutionMode)
                .setRatioMode(AliYunConfig.RatioMode)
                .setRecordMode(AliYunConfig.RecordMode)
                .setBeautyLevel(AliYunConfig.BeautyLevel)
                .setBeautyStatus(AliYunConfig.BeautyStatus)
                .setCameraType(AliYunConfig.mCameraType)
                .setFlashType(AliYunConfig.mFlashType)
                .setNeedClip(AliYunConfig.NeedClip)
                .setMaxDuration(AliYunConfig.MaxDuration * 1000)
                .setMinDuration(AliYunConfig.MinDuration * 1000)
                .setVideoQuality(AliYunConfig.mVideoQuality)
                .setGop(AliYunConfig.gop)
                .setMinVideoDuration(AliYunConfig.MinVideoDuration * 1000)
                .setMaxVideoDuration(AliYunConfig.MaxVideoDuration * 1000)
                .setMinCropDuration(AliYunConfig.MinCropDuration * 1000)
                .setFrameRate(AliYunConfig.FrameRate)
                .setCropMode(AliYunConfig.mScaleMode)
                .setSortMode(0)
                .build();


        // Settings travel to the recorder as intent extras read back by key, so renaming a key
        // here breaks the hand-off unless the receiving side changes too.
        Intent intent = new Intent(activity(), AliyunVideoRecorder.class);
        // 设置视频的分辨率
        intent.putExtra("video_resolution", mRecordParam.getResolutionMode());
        // 设置视频的画幅
        intent.putExtra("video_ratio", mRecordParam.getRatioMode());
        // 设置是否是单段模式。单一拍摄模式(ONE_CLICK) or 按下拍摄模式(CLICK)
        intent.putExtra("record_mode", mRecordParam.getRecordMode());
        // 滤镜(效果)資源列表
        intent.putExtra("filter_list", mRecordParam.getFilterList());
        // 美颜level
        intent.putExtra("beauty_level", mRecordParam.getBeautyLevel());
        // 美颜status
        intent.putExtra("beauty_status", mRecordParam.getBeautyStatus());
        // 前置或者后置摄像头
        intent.putExtra("camera_type", mRecordParam.getCameraType());
        // 闪光灯
        intent.putExtra("falsh_type", mRecordParam.getFlashType());
        // 设置是否可以裁剪
        intent.putExtra("need_clip", mRecordParam.isNeedClip());
        // 设置录制最大时长
        intent.putExtra("max_duration", mRecordParam.getMaxDuration());
        // 设置录制最小时长
        intent.putExtra("min_duration", mRecordParam.getMinDuration());
        // 视频质量
        intent.putExtra("video_quality", mRecordParam.getVideoQuality());
        // 关键帧间隔
        intent.putExtra("video_gop", mRecordParam.getGop());
        // 设置录制码率
        intent.putExtra("video_bitrate", mRecordParam.getVideoBitrate());
        // 排序方式
        intent.putExtra("sort_mode", mRecordParam.getSortMode());
        // 帧率
        intent.putExtra("video_framerate", mRecordParam.getFrameRate());
        intent.putExtra("crop_mode", mRecordParam.getScaleMode());//裁剪的模式
        intent.putExtra("min_crop_duration", mRecordParam.getMinCropDuration());//裁剪页面的最小时长
        intent.putExtra("min_video_duration", mRecordParam.getMinVideoDuration());//合成视频的最小时长
        intent.putExtra("max_video_duration", mRecordParam.getMaxVideoDuration());//合成视频的最大时长
        intent.putExtra("sort_mode", mRecordParam.getSortMode());//排序方式
        intent.putExtra("need_gallery", AliYunConfig.mIsImport);
        intent.putExtra(AliyunVideoRecorder.ZHAOFEI_RECORD_ROTATION, AliYunConfig.recordRotation);
        // Result returns through onActivityResult with RECORD_REQUEST_CODE.
        startActivityForResult(intent, RECORD_REQUEST_CODE);
    }

    @UzJavascriptMethod
    public void jsmethod_getCacheSize(UZModuleContext moduleContext) {
        try {
            File workFile = new File(VIDEOPATH);
            // Size comes from FileOperator.getDirSize; its unit is whatever that method returns.
            double fileSize = FileOperator.getDirSize(workFile);
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            // Sent as a string with two decimals, for example 3.14159 becomes "3.14".
            ret.put("cacheSize", new DecimalFormat("0.00").format(fileSize));
            moduleContext.success(ret, true);
        } catch (Exception e) {
        }
    }

    @UzJavascriptMethod
    public void jsmethod_clearCache(UZModuleContext moduleContext) {
        try {
            File workFile = new File(VIDEOPATH);
            // Whatever FileOperator.deleteFile removes, onActivityResult recreates VIDEOPATH
            // before moving the next clip into it.
            FileOperator.deleteFile(workFile);
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            moduleContext.success(ret, true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORD_REQUEST_CODE) {
            // Any other outcome, including RESULT_OK with no data, sends no reply and leaves
            // mJsCallback set.
            if (resultCode == Activity.RESULT_OK && data != null) {
                File file = new File(VIDEOPATH);
                // The folder may have been removed by jsmethod_clearCache since the constructor
                // ran.
                if (!file.exists()){
                    file.mkdir();
                }
                int resultType = data.getIntExtra("result_type", 0);
                // 4001: 裁剪结果, 4002: 合成结果
                if (resultType == 4001) {
                    String path = data.getStringExtra("crop_path");
                    long duration = data.getLongExtra("duration", 0);
                    // Millisecond timestamp names keep clips unique unless two results arrive
                    // within the same millisecond.
                    String nameString = String.valueOf(System.currentTimeMillis());
                    String newPath = VIDEOPATH + nameString + ".mp4";
                    try {
                        // The recorder's file is copied rather than moved, and the original is
                        // deleted only after the JS reply has been sent from the copy.
                        boolean status = AliYunUtils.fileCopy(path, newPath);
                        if (status) {
                            // Passes the duration reported by the recorder, so success uses it
                            // instead of reading metadata.
                            success(newPath, duration);
                            File oldFile = new File(path);
                            if (oldFile.exists()){
                                oldFile.delete();
                            }
                        } else {
                            error();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        error();
                    }
                } else if (resultType == 4002) {
                    // Composed output is moved with renameTo, which fails if the target is on
                    // another volume or already exists.
                    String path = data.getStringExtra("output_path");
                    String nameString = String.valueOf(System.currentTimeMillis());
                    File newFile = new File(VIDEOPATH + nameString + ".mp4");
                    File outPathFile = new File(path);
                    // A file that cannot be moved, for example from another volume, is a failure.
                    if (!outPathFile.renameTo(newFile)) {
                        error();
                        return;
                    }
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(newFile.getPath());
                    try {
                        media.release();
                    } catch (IOException e) {
                    }
                    // -1 makes success read the duration from the file's metadata.
                    success(newFile.getPath(), -1);
                } else {
                    error();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                error();
            }
        }
    }

    /**
     * Builds the reply for a finished clip: it always includes status and videoPath, then tries to
     * add a thumbnail and a duration.
     */
    public void success(String videoPath, long duration) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", true);
            jsonObject.put("videoPath", videoPath);
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(videoPath);
                // The frame is chosen by the retriever since no time is given; a failure anywhere
                // in this block is swallowed and the reply keeps only status and videoPath.
                Bitmap bitmap = media.getFrameAtTime();
                // The thumbnail is saved next to the clip, so "<millis>.mp4" gets "<millis>.png";
                // replace changes every ".mp4" in the path, not just the extension.
                String path = videoPath.replace(".mp4", ".png");
                boolean status = FileOperator.saveBitmap(bitmap, path);
                if (status) {
                    // thumbnailPath is added only when FileOperator.saveBitmap reports success.
                    jsonObject.put("thumbnailPath", path);
                }
                // A positive duration is sent as a number, while the metadata duration is a string
                // of milliseconds, so JS may receive either type.
                if (duration > 0) {
                    jsonObject.put("duration", duration);
                } else {
                    String mDuration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    jsonObject.put("duration", mDuration);
                }
            } catch (Exception e) {
            } finally {
                try {
                    // Released in finally so the retriever is freed even when frame or metadata
                    // reading fails.
                    media.release();
                } catch (IOException e) {
                }
            }
        } catch (JSONException e) {
        }
        if (mJsCallback != null) {
            mJsCallback.success(jsonObject, true);
        }
        // Cleared even without a callback, so each record call gets at most one reply.
        mJsCallback = null;
    }

    /**
     * Sends status false through the success channel, so JS tells failure apart by the flag rather
     * than by an error callback.
     */
    public void error() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", false);
        } catch (JSONException e) {
        }
        if (mJsCallback != null) {
            mJsCallback.success(jsonObject, true);
        }
        mJsCallback = null;
    }
}
