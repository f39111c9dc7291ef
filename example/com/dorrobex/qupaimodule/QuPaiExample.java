package com.dorrobex.qupaimodule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystem;

/**
 * Plays the APICloud engine's part under Robolectric: creates the module on a page and calls each
 * JavaScript method, handing the recorder's results on as Android does, and prints each reply.
 * Run it with: mvn -B test -Dtest=QuPaiExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorrobex.qupaimodule")
public class QuPaiExample {

    private static UZModuleContext call(String method, String params) throws Exception {
        return new UZModuleContext(params, reply -> System.out.println(method + " -> " + reply));
    }

    /** Writes a clip where the recorder leaves it, and tells the retriever what the stored copy holds. */
    private static File clip(Activity activity, String name) throws Exception {
        File clip = new File(activity.getCacheDir(), name);
        Files.write(clip.toPath(), new byte[64 * 1024]);
        // No decoder runs here: the module stores the clip under the current time.
        String stored = QuPaiModule.VIDEOPATH + ShadowSystem.currentTimeMillis() + ".mp4";
        ShadowMediaMetadataRetriever.addFrame(stored, 1, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(stored, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        return clip;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuPaiModule module = new QuPaiModule(new UZWebView(activity));

        module.jsmethod_permissionCheck(call("permissionCheck", "{}"));

        module.jsmethod_record(call("record", "{resolutionMode:3, maxDuration:10, isCameraBack:true}"));
        module.onActivityResult(QuPaiModule.RECORD_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("result_type", 4001)
                .putExtra("crop_path", clip(activity, "crop.mp4").getPath())
                .putExtra("duration", 5200L));

        SystemClock.sleep(1);
        module.jsmethod_record(call("record", "{}"));
        module.onActivityResult(QuPaiModule.RECORD_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("result_type", 4002)
                .putExtra("output_path", clip(activity, "output.mp4").getPath()));

        module.jsmethod_getCacheSize(call("getCacheSize", "{}"));
        module.jsmethod_clearCache(call("clearCache", "{}"));
        module.jsmethod_getCacheSize(call("getCacheSize", "{}"));
    }
}
