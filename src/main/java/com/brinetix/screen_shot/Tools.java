/*
 * Shared helpers for the plug-in. The host's hook stores the Application in a static field at
 * start, and getFileName later needs it for its folder. showTestDialog asks the user to confirm
 * before a listener runs.
 */
package com.brinetix.screen_shot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.io.File;

/**
 * The registration names this class as the hook, so the host hands it the Application at start.
 */
public class Tools implements UniAppHookProxy {
    /**
     * Null until onCreate runs, and getFileName dereferences it.
     */
    public static Application app;

    @Override
    public void onCreate(Application application) {
        app = application;
    }

    /**
     * A new path in the app's external files, named by the current time.
     */
    public static String getFileName(String ext) {
        // For example, ext "jpg" at a millisecond count of 42 gives <external files dir>/42.jpg.
        // Two calls within the same millisecond with the same ext give the same path.
        return new File(app.getExternalFilesDir(null), System.currentTimeMillis() + "." + ext).getPath();
    }

    /**
     * The confirm button runs the listener; cancel only closes the dialog.
     */
    public static void showTestDialog(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("确定开始吗？")
                .setPositiveButton("确定", listener)
                .setNegativeButton("取消", null)
                .show();
    }
}
