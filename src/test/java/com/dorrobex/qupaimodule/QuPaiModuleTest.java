/*
 * Drives QuPaiModule through its JavaScript methods and its activity results under Robolectric,
 * collecting every reply in one list. Each test gets a fresh activity and module from setUp. The
 * record helper starts the recorder and takes back the intent that was launched. finishRecorder
 * then hands a result to onActivityResult as the engine would. The paths of stored videos are
 * predicted from the clock, so a test can register thumbnails and metadata before the module reads
 * them.
 */
package com.dorrobex.qupaimodule;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.aliyun.apsaravideo.recorder.AliyunVideoRecorder;
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode;
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.FlashType;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystem;

// The module's package is instrumented so that its System.currentTimeMillis(), which names the
// stored video, runs on Robolectric's clock and the test knows the file the module will read.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorrobex.qupaimodule")
public class QuPaiModuleTest {

    private Activity activity;
    private QuPaiModule module;
    /**
     * Every reply from every call lands here in arrival order, so tests can check both the last
     * reply and how many replies came.
     */
    private final List<JSONObject> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the module has a live
        // activity to start the recorder from and to request permissions on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new QuPaiModule(new UZWebView(activity));
    }

    private UZModuleContext call(String params) throws Exception {
        return new UZModuleContext(params, replies::add);
    }

    private JSONObject lastReply() {
        // Throws IndexOutOfBoundsException when no reply has arrived yet, because the index
        // becomes -1.
        return replies.get(replies.size() - 1);
    }

    private Intent record(String params) throws Exception {
        module.jsmethod_record(call(params));
        // Taking the next started intent consumes it, so each call to record reads the launch that
        // call made; checking the request code shows that a later onActivityResult with
        // RECORD_REQUEST_CODE answers this launch.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QuPaiModule.RECORD_REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    private File write(File file, int size) throws Exception {
        // Creating the parent folders lets nested paths such as sub/b.mp4 be written.
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // The size must be at least 1, or this index is -1 and the write throws; setting the last
        // byte keeps the data from being all zeros.
        data[size - 1] = 7;
        Files.write(file.toPath(), data);
        return file;
    }

    /** Where the module stores a result handed to it now. */
    private String nextVideoPath() {
        // This matches the module's name only while the Robolectric clock does not move between
        // this call and the module storing the result.
        return QuPaiModule.VIDEOPATH + ShadowSystem.currentTimeMillis() + ".mp4";
    }

    private void finishRecorder(int resultCode, Intent data) throws Exception {
        // Recording first gives the module a pending call to reply on, and the result is then
        // handed back as the engine would hand it.
        record("{}");
        module.onActivityResult(QuPaiModule.RECORD_REQUEST_CODE, resultCode, data);
    }

    @Test
    public void permissionCheckRequestsBothPermissionsUntilGranted() throws Exception {
        module.jsmethod_permissionCheck(call("{}"));
        // No permissions are granted at first, so the reply is false and both permissions are
        // requested together with request code 1.
        assertFalse(lastReply().getBoolean("status"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(1, request.requestCode);

        // After both permissions are granted on the application, the same call replies true.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        module.jsmethod_permissionCheck(call("{}"));
        assertTrue(lastReply().getBoolean("status"));
    }

    @Test
    public void recordStartsRecorderWithMappedOptions() throws Exception {
        // Traced: resolutionMode 3 becomes video_resolution 2; maxDuration 10 seconds becomes
        // 10000 milliseconds; isCameraBack true becomes BACK; scaleMode 2 becomes SCALE;
        // recordRotation 90 passes through unchanged.
        Intent intent = record("{resolutionMode:3, maxDuration:10, isCameraBack:true, scaleMode:2, recordRotation:90}");
        assertEquals(AliyunVideoRecorder.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("video_resolution", -1));
        assertEquals(10000, intent.getIntExtra("max_duration", -1));
        assertEquals(CameraType.BACK, intent.getSerializableExtra("camera_type"));
        assertEquals(VideoDisplayMode.SCALE, intent.getSerializableExtra("crop_mode"));
        assertEquals(90, intent.getIntExtra(AliyunVideoRecorder.ZHAOFEI_RECORD_ROTATION, 0));
    }

    @Test
    public void recordFallsBackOnUnknownValuesClampsBeautyAndAppliesDefaults() throws Exception {
        // Out-of-range values fall back: resolution 9 gives 1, ratio 0 gives 1, record mode 7
        // gives 2, flash 5 gives AUTO, and quality 8 gives HD. Beauty 150 is clamped to 100, and
        // -5 is clamped to 0 on the next line.
        Intent unknown = record("{resolutionMode:9, ratioMode:0, recordMode:7, flashType:5, videoQuality:8, beautyLevel:150}");
        assertEquals(1, unknown.getIntExtra("video_resolution", -1));
        assertEquals(1, unknown.getIntExtra("video_ratio", -1));
        assertEquals(2, unknown.getIntExtra("record_mode", -1));
        assertEquals(FlashType.AUTO, unknown.getSerializableExtra("falsh_type"));
        assertEquals(VideoQuality.HD, unknown.getSerializableExtra("video_quality"));
        assertEquals(100, unknown.getIntExtra("beauty_level", -1));
        assertEquals(0, record("{beautyLevel:-5}").getIntExtra("beauty_level", -1));

        // With no parameters, quality is LD, which differs from the HD used for an unknown value.
        Intent defaults = record("{}");
        assertEquals(1, defaults.getIntExtra("video_resolution", -1));
        assertEquals(2, defaults.getIntExtra("record_mode", -1));
        assertEquals(80, defaults.getIntExtra("beauty_level", -1));
        assertTrue(defaults.getBooleanExtra("beauty_status", false));
        assertEquals(CameraType.FRONT, defaults.getSerializableExtra("camera_type"));
        assertEquals(2000, defaults.getIntExtra("min_duration", -1));
        assertEquals(30000, defaults.getIntExtra("max_video_duration", -1));
        assertEquals(2000, defaults.getIntExtra("min_crop_duration", -1));
        assertEquals(VideoQuality.LD, defaults.getSerializableExtra("video_quality"));
        assertEquals(5, defaults.getIntExtra("video_gop", -1));
        assertEquals(25, defaults.getIntExtra("video_framerate", -1));
        assertEquals(VideoDisplayMode.FILL, defaults.getSerializableExtra("crop_mode"));
        assertTrue(defaults.getBooleanExtra("need_gallery", false));
        // The lookup default is 0, so the -1 here is a value the module set explicitly.
        assertEquals(-1, defaults.getIntExtra(AliyunVideoRecorder.ZHAOFEI_RECORD_ROTATION, 0));
    }

    @Test
    public void cropResultCopiesClipIntoCacheWithThumbnail() throws Exception {
        File clip = write(new File(activity.getCacheDir(), "crop.mp4"), 1000);
        byte[] clipBytes = Files.readAllBytes(clip.toPath());
        String videoPath = nextVideoPath();
        // The shadow retriever returns this 4x4 frame for the predicted stored path, which lets
        // the module write a thumbnail.
        ShadowMediaMetadataRetriever.addFrame(videoPath, 1, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        finishRecorder(Activity.RESULT_OK, new Intent()
                .putExtra("result_type", 4001).putExtra("crop_path", clip.getPath()).putExtra("duration", 4200L));

        JSONObject reply = lastReply();
        assertTrue(reply.getBoolean("status"));
        assertEquals(videoPath, reply.getString("videoPath"));
        assertEquals(4200, reply.getLong("duration"));
        // The thumbnail takes the video's path with .png in place of .mp4.
        assertEquals(videoPath.replace(".mp4", ".png"), reply.getString("thumbnailPath"));
        assertTrue(new File(reply.getString("thumbnailPath")).length() > 0);
        assertArrayEquals(clipBytes, Files.readAllBytes(new File(videoPath).toPath()));
        // Together with the byte comparison above, this shows the clip was copied whole into the
        // cache and its original file removed.
        assertFalse(clip.exists());
    }

    @Test
    public void composedResultMovesVideoAndReadsDurationFromMetadata() throws Exception {
        File output = write(new File(activity.getCacheDir(), "output.mp4"), 10);
        String videoPath = nextVideoPath();
        // For result type 4002 the duration is read from the stored file's metadata, here 6500,
        // not from the intent.
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "6500");

        finishRecorder(Activity.RESULT_OK, new Intent()
                .putExtra("result_type", 4002).putExtra("output_path", output.getPath()));

        JSONObject reply = lastReply();
        assertTrue(reply.getBoolean("status"));
        assertEquals(videoPath, reply.getString("videoPath"));
        assertEquals("6500", reply.getString("duration"));
        // Only the crop path makes a thumbnail; a composed result's reply has no thumbnailPath.
        assertFalse(reply.has("thumbnailPath"));
        assertTrue(new File(videoPath).exists());
        assertFalse(output.exists());
    }

    @Test
    public void cancelledUnknownAndMissingResultsReplyStatusFalse() throws Exception {
        String missing = new File(activity.getCacheDir(), "none.mp4").getPath();
        // The four cases are a cancel, an unknown type, and each known type whose file is missing.
        // Exactly four replies prove one reply per call, each with status false.
        finishRecorder(Activity.RESULT_CANCELED, null);
        finishRecorder(Activity.RESULT_OK, new Intent().putExtra("result_type", 4003));
        finishRecorder(Activity.RESULT_OK, new Intent().putExtra("result_type", 4001).putExtra("crop_path", missing));
        finishRecorder(Activity.RESULT_OK, new Intent().putExtra("result_type", 4002).putExtra("output_path", missing));
        assertEquals(4, replies.size());
        for (JSONObject reply : replies) {
            assertFalse(reply.getBoolean("status"));
        }
    }

    @Test
    public void cacheSizeCountsNestedFilesAndClearCacheRemovesFolder() throws Exception {
        write(new File(QuPaiModule.VIDEOPATH, "a.mp4"), 1024 * 1024);
        write(new File(QuPaiModule.VIDEOPATH, "sub/b.mp4"), 512 * 1024);
        module.jsmethod_getCacheSize(call("{}"));
        // 1 MB plus 0.5 MB from the nested folder gives 1.5, formatted with two decimals as
        // "1.50".
        assertEquals("1.50", lastReply().getString("cacheSize"));

        module.jsmethod_clearCache(call("{}"));
        assertTrue(lastReply().getBoolean("status"));
        assertFalse(new File(QuPaiModule.VIDEOPATH).exists());
        module.jsmethod_getCacheSize(call("{}"));
        // Once the folder is gone its size counts 0, so the reply is "0.00".
        assertEquals("0.00", lastReply().getString("cacheSize"));

        File clip = write(new File(activity.getCacheDir(), "crop.mp4"), 10);
        finishRecorder(Activity.RESULT_OK, new Intent()
                .putExtra("result_type", 4001).putExtra("crop_path", clip.getPath()));
        // A result stored after clearCache still exists, so storing works again after the cache
        // folder has been deleted.
        assertTrue(new File(lastReply().getString("videoPath")).exists());
    }
}
