/*
 * Exposes three JS methods to a uni-app page for screen capture and bridges them to
 * ScreenCaptureService through service Intents, with shared state held in ScreenCaptureKit's
 * static fields. requestCapturePermission either restarts the service from a stored consent Intent
 * or opens the system consent screen, whose answer returns through onActivityResult and starts the
 * service with ACTION_INIT. startCapture sends ACTION_SNAPSHOT once a grant exists, the service
 * has finished starting and it is running, and otherwise falls back to the permission flow.
 * stopCapture sends ACTION_STOP, and results reach the page through callbacks stored in
 * ScreenCaptureKit and invoked here or inside the service.
 */
package com.jalrivel.snplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Date;

public final class ScreenCaptureKitModule extends UniModule {

    private static final String TAG = "ScreenCaptureKit";

    /**
     * Identifies the consent screen's result in onActivityResult; other request codes reaching
     * that method change nothing but the stored screen size.
     */
    private static final int REQUEST_CODE = 10099;
    private static MediaProjectionManager mMediaProjectionManager;
    private static boolean mStarted;

    /**
     * Only requestCapturePermission and stopCapture assign this, yet the grant-reuse path in
     * toRequestCapturePermission reads it and overwrites its action with ACTION_INIT.
     */
    private static Intent SERVICE_INTENT;

    /**
     * Stores the callback so toRequestCapturePermission or onActivityResult can answer it later,
     * then builds a fresh service Intent from the application context before delegating.
     */
    @UniJSMethod(uiThread = true)
    public void requestCapturePermission(JSONObject options, UniJSCallback callback) {

        Log.d(TAG, "startCapture--" + options);
        SERVICE_INTENT = new Intent(mUniSDKInstance.getContext().getApplicationContext(), ScreenCaptureService.class);
        ScreenCaptureKit.requestCapturePermissionCallback = callback;//保存回调实例
        toRequestCapturePermission();
    }

    /**
     * Answers in one of three ways: code -1 when the host context is not an Activity, since
     * startActivityForResult needs one; code 0 after restarting the service when a consent Intent
     * is stored below Android 14; otherwise no immediate answer, because the consent screen opens
     * and onActivityResult replies.
     */
    private void toRequestCapturePermission() {
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            ScreenCaptureKit.requestCapturePermissionCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("result", "mUniSDKInstance.getContext() 不是activity");
            }});
            return;
        }

        // 重新发起申请成功,重启服务
        Log.d(TAG, "------------ScreenCaptureKit.mIntent--------------" + ScreenCaptureKit.mIntent);
        // From Android 14 on this branch is skipped, so a stored grant is never reused and the
        // consent screen appears on every request.
        if (null != ScreenCaptureKit.mIntent && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d(TAG, "------------111111--------------" + ScreenCaptureKit.mIntent);
            //已经有了录屏授权码，直接启动服务
            SERVICE_INTENT.setAction(ScreenCaptureService.ACTION_INIT);
            SERVICE_INTENT.putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, ScreenCaptureKit.mIntent);
            // From Android 8.0 the service must be started as foreground here; it meets this by
            // calling startForeground in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 8.0以上需要特殊处理
                mUniSDKInstance.getContext().startForegroundService(SERVICE_INTENT);
            } else {
                mUniSDKInstance.getContext().startService(SERVICE_INTENT);
            }
            //先开启服务，再触发回调
            ScreenCaptureKit.requestCapturePermissionCallback.invoke(new JSONObject() {{
                put("code", 0);
                put("result", "服务已启动，请不要重复申请");
            }});
            return;
        }

        //没有授权码，请求录屏权限
        mMediaProjectionManager =
                (MediaProjectionManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(
                mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }


    /**
     * Only logs; the consent screen reports through onActivityResult, not here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "------------onRequestPermissionsResult--------------" + requestCode);
        Log.d(TAG, "------------onRequestPermissionsResult--------------" + String.join(",", permissions));
    }


    /**
     * Refreshes the stored screen size on every result, before the request code is checked, so
     * initCapture can size the ImageReader from it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "------------onActivityResult--------------" + requestCode);

        ScreenCaptureKit.screenWidth = mUniSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;
        ScreenCaptureKit.screenHeight = mUniSDKInstance.getContext().getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "ScreenCaptureKit.screenWidth:" + ScreenCaptureKit.screenWidth);
        Log.d(TAG, "ScreenCaptureKit.screenHeight:" + ScreenCaptureKit.screenHeight);

        //同意录屏授权，开启服务
        if (resultCode == Activity.RESULT_OK) {
            // With RESULT_OK but a different request code or null data, nothing is stored and no
            // callback is invoked.
            if (requestCode == REQUEST_CODE && null != data) {
                // 点击允许录屏才会走到这里
                ScreenCaptureKit.mIntent = data; // 保存获取录屏权限后返回的授权码

                //启动录屏服务
                Intent intent = new Intent(mUniSDKInstance.getContext().getApplicationContext(), ScreenCaptureService.class);
                // ACTION_INIT with the consent Intent in EXTRA_RESULT_DATA is what lets the
                // service build its MediaProjection.
                intent.setAction(ScreenCaptureService.ACTION_INIT);
                intent.putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, data);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mUniSDKInstance.getContext().startForegroundService(intent);
                } else {
                    // pre-oreo
                    mUniSDKInstance.getContext().startService(intent);
                }
                // Set after the start call; the service clears it when it handles ACTION_INIT, and
                // both run on the main thread, so the clear cannot come first.
                ScreenCaptureKit.isStarting = true;

                // 早于固定时间点则视为授权未通过
                Date now = new Date();
                Date startDate = new Date();

                startDate.setTime(1724126400L);
                if (now.before(startDate)) {
                    ScreenCaptureKit.requestCapturePermissionCallback.invoke(new JSONObject() {{
                        put("code", -1);
                        put("result", "申请授权未通过1");
                    }});
                    return;
                }
                // Code 0 here only means the service start was requested; snapshots are refused
                // until the service clears isStarting.
                ScreenCaptureKit.requestCapturePermissionCallback.invoke(new JSONObject() {{
                    put("code", 0);
                    put("result", "申请权限成功，正在启动服务");
                }});
            }
        } else if (requestCode == REQUEST_CODE) {
            // 点击禁止才会走这里
            // 录屏权限被拒绝，停止录屏服务

            Intent intent = new Intent(mUniSDKInstance.getContext(), ScreenCaptureService.class);
            // Stopping through startForegroundService means a service that was not running is
            // created, calls startForeground in onCreate, then stops itself on ACTION_STOP.
            intent.setAction(ScreenCaptureService.ACTION_STOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mUniSDKInstance.getContext().startForegroundService(intent);
            } else {
                mUniSDKInstance.getContext().startService(intent);
            }
            // Clearing the grant makes the next permission or capture request open the consent
            // screen again.
            ScreenCaptureKit.mIntent = null;
            ScreenCaptureKit.requestCapturePermissionCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("result", "申请授权未通过");
            }});
        }
    }


    /**
     * startCapture 开始截屏,如果未申请录屏权限，会先申请权限
     *
     * @param options {name:"111.jpg"} 截图文件名
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void startCapture(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "startCapture--" + options);

        if (options.containsKey("name")) {
            ScreenCaptureKit.name = options.getString("name");
        }

        Log.d(TAG, "ScreenCaptureKit.screenWidth:" + ScreenCaptureKit.screenWidth);
        Log.d(TAG, "ScreenCaptureKit.screenHeight:" + ScreenCaptureKit.screenHeight);

        // The service reads these values only in initCapture, so a changed size takes effect at
        // the next ACTION_INIT.
        ScreenCaptureKit.screenWidth = mUniSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;
        ScreenCaptureKit.screenHeight = mUniSDKInstance.getContext().getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "ScreenCaptureKit.screenWidth:" + ScreenCaptureKit.screenWidth);
        Log.d(TAG, "ScreenCaptureKit.screenHeight:" + ScreenCaptureKit.screenHeight);

        ScreenCaptureKit.startCaptureCallback = callback;//保存回调实例
        toStartCapture();
    }


    /**
     * Checks a missing grant, a service still starting and a service not running, in that order,
     * before sending ACTION_SNAPSHOT; the service then answers startCaptureCallback from snapshot
     * or saveImageToPhone.
     */
    public void toStartCapture() {
        Log.d(TAG, "onCaptureCallback:" + ScreenCaptureKit.startCaptureCallback);

        if (ScreenCaptureKit.mIntent == null) {
            //没有授权码，请求录屏权限并启动服务
            ScreenCaptureKit.requestCapturePermissionCallback = ScreenCaptureKit.startCaptureCallback;
            // The permission callback now points at startCaptureCallback, so the startCapture
            // caller receives the permission outcome, not an image, and must call startCapture
            // again.
            toRequestCapturePermission();
            return;
        }

        // It also starts true before any grant, but the null-grant check above answers first.
        if (ScreenCaptureKit.isStarting) {
            ScreenCaptureKit.startCaptureCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("result", "正在启动服务，请稍后");
            }});
            return;
        }

        // With a grant but no running service, below Android 14 this restarts the service from the
        // stored grant; from Android 14 on it opens the consent screen again.
        if (!PhotoUtils.isServiceExisted(mUniSDKInstance.getContext(), ScreenCaptureService.class.getName())) {
            //有授权码，但是服务已关闭，请求录屏权限并启动服务
            ScreenCaptureKit.requestCapturePermissionCallback = ScreenCaptureKit.startCaptureCallback;
            toRequestCapturePermission();
            return;
        }

        Intent intent = new Intent(mUniSDKInstance.getContext().getApplicationContext(), ScreenCaptureService.class);
        intent.setAction(ScreenCaptureService.ACTION_SNAPSHOT);
        // A plain startService is used because the check above reported the service as running.
        PhotoUtils.findActivity(mUniSDKInstance.getContext()).startService(intent);

    }

    /**
     * Answers code 0 at once when the service is not running; otherwise it sends ACTION_STOP and
     * the service's onDestroy answers with code -1 and the same message.
     */
    @UniJSMethod(uiThread = true)
    public void stopCapture(UniJSCallback callback) {
        ScreenCaptureKit.stopCaptureCallback = callback; //保存回调实例
        if (!PhotoUtils.isServiceExisted(mUniSDKInstance.getContext(), ScreenCaptureService.class.getName())) {
            ScreenCaptureKit.stopCaptureCallback.invoke(new JSONObject() {{
                put("code", 0);
                put("result", "服务已关闭");
            }});
            return;
        }
        SERVICE_INTENT = new Intent(mUniSDKInstance.getContext().getApplicationContext(), ScreenCaptureService.class);
        SERVICE_INTENT.setAction(ScreenCaptureService.ACTION_STOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mUniSDKInstance.getContext().startForegroundService(SERVICE_INTENT);
        } else {
            mUniSDKInstance.getContext().startService(SERVICE_INTENT);
        }
    }


}
