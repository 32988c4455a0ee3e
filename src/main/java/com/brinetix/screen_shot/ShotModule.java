/*
 * Bridges screen capture to uni-app scripts: screenShot and startScreenRecord go through
 * ScreenShotHelper, windowShot draws the activity's own window, and stopScreenRecord ends the
 * current recording. The two capture calls do their work only when the click listener handed to
 * Tools.showTestDialog runs. Still images from either source pass through callback, which writes a
 * JPEG file or a base64 string and answers the script with success, img, tag or msg. The stored
 * request fields carry a request across the consent round trip into onActivityResult.
 */
package com.brinetix.screen_shot;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Base64;

/**
 * uni-app module. The first screenShot or startScreenRecord call has no helper yet, so it requests
 * capture consent (3302 for a shot, 3303 for a recording). Once it is granted, onActivityResult
 * finishes the pending request from the stored fields, and later calls reuse the same helper.
 */
public class ShotModule extends UniModule {
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private ScreenShotHelper screenShotHelper;
    /**
     * Options and callback of the latest screenShot request, read again in onActivityResult when
     * consent for 3302 comes back.
     */
    private JSONObject jsonObject;
    private UniJSCallback uniJSCallback;
    //----------录屏
    private JSONObject jsonObject_lu;
    /**
     * Same role for the latest recording request and request code 3303.
     */
    private UniJSCallback uniJSCallback_lu;

    @UniJSMethod
    public void screenShot(JSONObject jsonObject, UniJSCallback uniJSCallback) {
        // Stored before the dialog, while the recording path stores its fields only inside the
        // click handler.
        this.jsonObject = jsonObject;
        this.uniJSCallback = uniJSCallback;
        Tools.showTestDialog((Activity) mUniSDKInstance.getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (screenShotHelper != null) {
                    screenShotHelper.startScreenShot(jsonObject, new ScreenShotHelper.OnScreenShotListener() {
                        @Override
                        public void onFinish(Bitmap bitmap, int tag) {
                            // A null bitmap, from a display that stopped before any frame arrived,
                            // ends here without invoking the script callback.
                            if (bitmap == null) return;
                            callback(bitmap, jsonObject, uniJSCallback, tag);
                        }
                    });
                } else {
                    Log.e("rlr", "onClick: screenShotHelper ");
                    // The consent result comes back through onActivityResult under request code
                    // 3302.
                    mMediaProjectionManager = (MediaProjectionManager) Tools.app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 3302);
                }
            }
        });
    }

    @UniJSMethod
    public void startScreenRecord(final JSONObject jsonObject, final UniJSCallback uniJSCallback) {
        Tools.showTestDialog((Activity) mUniSDKInstance.getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShotModule.this.jsonObject_lu = jsonObject;
                ShotModule.this.uniJSCallback_lu = uniJSCallback;
                if (screenShotHelper != null) {
                    screenShotHelper.startScreenRecord(jsonObject, uniJSCallback);
                } else {
                    mMediaProjectionManager = (MediaProjectionManager) Tools.app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 3303);
                }
            }
        });
    }

    @UniJSMethod
    public void stopScreenRecord(UniJSCallback uniJSCallback) {
        JSONObject jsonObject1 = new JSONObject();
        try {
            // With no helper or no active recording this throws, and the catch reports success
            // false with the exception message.
            screenShotHelper.mediaRecord.release();
            // Cleared so a second stop also lands in the failure branch instead of releasing the
            // same recorder again.
            screenShotHelper.mediaRecord = null;

            jsonObject1.put("success", true);
            // The path comes from the helper, so it is the one chosen when the recording started.
            jsonObject1.put("path", screenShotHelper.tmp_file_path);
            uniJSCallback.invoke(jsonObject1);
        } catch (Exception e) {
            jsonObject1.put("success", false);
            jsonObject1.put("msg", e.getMessage());
            uniJSCallback.invoke(jsonObject1);
        }
    }

    @UniJSMethod
    public void moveTaskToBack() {
        ((Activity) mUniSDKInstance.getContext()).moveTaskToBack(true);
    }

    @UniJSMethod
    public void windowShot(JSONObject jsonObject_t, UniJSCallback uniJSCallback) {
        // The decor view's drawing cache holds only this activity's window, so no capture consent
        // is needed and the tag is always 0.
        View view = ((Activity) mUniSDKInstance.getContext()).getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        callback(view.getDrawingCache(), jsonObject_t, uniJSCallback, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a granted consent for 3302 or 3303 replaces the helper; after a refusal there is still
        // no helper, so the next call asks again.
        if (resultCode != Activity.RESULT_OK || (requestCode != 3302 && requestCode != 3303)) return;
        // A new helper replaces any earlier one and holds this consent result for all later calls.
        screenShotHelper = new ScreenShotHelper(mUniSDKInstance.getContext(), resultCode, data);
        if (requestCode == 3302) {
            screenShotHelper.startScreenShot(jsonObject, new ScreenShotHelper.OnScreenShotListener() {
                @Override
                public void onFinish(Bitmap bitmap, int tag) {
                    if (bitmap == null) return;
                    callback(bitmap, jsonObject, uniJSCallback, tag);
                }
            });
        } else if (requestCode == 3303) {
            Log.e("rlr", "onActivityResult: ");
            screenShotHelper.startScreenRecord(jsonObject_lu, uniJSCallback_lu);
        }
    }

    private void callback(Bitmap bitmap, JSONObject jsonObject_t, UniJSCallback uniJSCallback, int tag) {
        // Defaults are base64 false and "quailty" 100 (the JPEG quality, 0–100). The file mode uses
        // the "path" option or a generated jpg name.
        boolean base64 = jsonObject_t.containsKey("base64") ? jsonObject_t.getBooleanValue("base64") : false;
        int quality = jsonObject_t.containsKey("quailty") ? jsonObject_t.getIntValue("quailty") : 100;
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("tag", tag);
        try {
            if (!base64) {
                String filePath = jsonObject_t.containsKey("path") ? jsonObject_t.getString("path") : Tools.getFileName("jpg");
                // try-with-resources closes the stream even if compression throws; open and write
                // failures are caught below and reported as success false.
                try (FileOutputStream out = new FileOutputStream(filePath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                }
                jsonObject1.put("img", "file://" + filePath);
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                // Plain base64 of the JPEG bytes, with no data-URI header.
                jsonObject1.put("img", Base64.getEncoder().encodeToString(outputStream.toByteArray()));

            }
            jsonObject1.put("success", true);
        } catch (Exception e) {
            jsonObject1.put("success", false);
            jsonObject1.put("msg", e.getMessage());
        }
        // Reached exactly once per call, whether the image was produced or an exception was
        // caught.
        uniJSCallback.invoke(jsonObject1);
    }

}
