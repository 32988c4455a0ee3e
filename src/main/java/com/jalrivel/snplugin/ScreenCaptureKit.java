/*
 * Holds static state shared by the JS module and the capture service: the consent Intent, screen
 * size, output name, start flag and pending JS callbacks.
 */
package com.jalrivel.snplugin;

import android.content.Intent;
import android.media.projection.MediaProjection;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public final class ScreenCaptureKit {
    public static Intent mIntent;
    public static int screenWidth;
    public static int screenHeight;
    public static String name;
    /**
     * Starts true; onActivityResult sets it true again and the service clears it on ACTION_INIT.
     */
    public static boolean isStarting = true;


    // 申请权限回调通道
    public static UniJSCallback requestCapturePermissionCallback;
    // 开始截屏回调通道
    public static UniJSCallback startCaptureCallback;
    // 停止截屏回调通道
    public static UniJSCallback stopCaptureCallback;

    public static MediaProjection mMediaProjection = null;
}
