/*
 * Runs as a foreground service that turns a screen-capture consent Intent into a MediaProjection
 * mirrored into an ImageReader, then writes single frames to JPEG files on request. Commands
 * arrive as Intent actions in onStartCommand: ACTION_INIT builds the projection and virtual
 * display, ACTION_SNAPSHOT saves the newest frame, and ACTION_STOP closes the reader and stops the
 * service. Screen size, output name and the JS callbacks come from ScreenCaptureKit's static
 * fields, and each snapshot outcome is reported through startCaptureCallback. onDestroy releases
 * the reader and projection and answers stopCaptureCallback.
 */
package com.jalrivel.snplugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 *     通过MediaProjection截屏的前台服务
 * </pre>
 */
public class ScreenCaptureService extends Service {

    /**
     * Action strings matched in onStartCommand; EXTRA_RESULT_DATA carries the consent Intent from
     * the system consent screen.
     */
    public static final String ACTION_INIT = "RecordService:Start";
    public static final String ACTION_STOP = "RecordService:Stop";
    public static final String ACTION_SNAPSHOT = "RecordService:Snapshot";
    public static final String EXTRA_RESULT_DATA = "RecordService:Extra:ResultData";

    private static String TAG = "ScreenRecorderService";
    private static final String NOTIFICATION_CHANNEL_ID = "Screen Capture channel";
    /**
     * The same id is used for startForeground and for cancelling the notification in onDestroy.
     */
    private static final int SERVICE_ID = 123;

    /**
     * Set only by the ImageReader listener and never cleared in this class, so after the first
     * frame snapshot relies on acquireLatestImage returning null instead.
     */
    private static boolean mImageAvailable;
    /**
     * Set from the consent Intent on ACTION_INIT; onDestroy stops it, unregisters the callback and
     * sets it to null.
     */
    public static MediaProjection mMediaProjection = null;
    private MediaProjectionManager mMediaProjectionManager = null;
    private Notification mNotification = null;
    /**
     * Created by initCapture; snapshot treats null as a service that is not set up.
     */
    private ImageReader mImageReader = null;

    public ScreenCaptureService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The channel is created first because the builder names its id. Calling startForeground here
     * covers every start through startForegroundService, even one carrying ACTION_STOP; on Android
     * 10+ the type argument applies the types declared in the manifest.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        mNotification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(SERVICE_ID, mNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(SERVICE_ID, mNotification);
        }
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Invokes stopCaptureCallback with code -1 on every destroy, including stops not triggered by
     * stopCapture, and leaves that callback set.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "关闭服务并移除通知");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection.unregisterCallback(MEDIA_PROJECTION_CALLBACK);
            mMediaProjection = null;
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(SERVICE_ID);
        if (ScreenCaptureKit.stopCaptureCallback != null) {
            ScreenCaptureKit.stopCaptureCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("result", "服务已关闭");
            }});
        }
    }

    /**
     * Does nothing below Android 8.0, where notifications have no channels; the second constructor
     * argument is the channel name users see.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "截图服务已启动",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // 注册通道，注册后除非卸载再安装否则不改变
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            // Reads the channel back only to log its id.
            NotificationChannel notificationChannel = manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            Log.d(TAG, "manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID).id；" + notificationChannel.getId());
        }
    }


    /**
     * A null intent, which the system passes when it restarts a START_STICKY service, or a missing
     * action gets the default return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Log.d("ScreenCaptureKit", intent.getAction());
        switch (intent.getAction()) {
            case ACTION_INIT:
                Log.d(TAG, "onStartCommand: start recorder");
                // Passes RESULT_OK because the module only forwards consent Intents from granted
                // results.
                mMediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent.getParcelableExtra(EXTRA_RESULT_DATA));
                // From here toStartCapture stops answering that the service is still starting.
                ScreenCaptureKit.isStarting = false;
                Log.d(TAG, "onStartCommand: initCapture-----------------");
                initCapture();
                return START_STICKY;
            case ACTION_SNAPSHOT:
                snapshot();
                return START_STICKY;
            // Closes the reader and asks the system to destroy the service; onDestroy then
            // releases the reader and projection and answers stopCaptureCallback.
            case ACTION_STOP:
                Log.d(TAG, "onStartCommand: close imagereader");
                try {
                    if (null != mImageReader) {
                        mImageReader.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onStartCommand: " + e.getMessage());
                }

                stopSelf();
                Log.d(TAG, "关闭自己");
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                }
                // START_NOT_STICKY keeps the system from recreating the service after this stop.
                return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only logs projection events; it releases nothing and leaves mMediaProjection set.
     */
    private final MediaProjection.Callback MEDIA_PROJECTION_CALLBACK = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            Log.d(TAG, "mMediaProjection 关闭");
            Log.d(TAG, "mMediaProjection " + (null == mMediaProjection));
            super.onStop();
        }

        @Override
        public void onCapturedContentResize(int width, int height) {
            super.onCapturedContentResize(width, height);
            Log.d(TAG, "onCapturedContentResize 关闭");
        }

        @Override
        public void onCapturedContentVisibilityChanged(boolean isVisible) {
            super.onCapturedContentVisibilityChanged(isVisible);
            Log.d(TAG, "onCapturedContentVisibilityChanged 关闭");

        }
    };

    /**
     * Sizes the capture from the module's stored screen size when positive, else from the default
     * display: a stored 1080 by 2400 gives a 1080x2400 reader, while zeros fall back to the
     * display. Density always comes from the display.
     */
    private void initCapture() {
        Log.d(TAG, "initCapture");
        DisplayMetrics dm = new DisplayMetrics();
        int screenWidth;
        int screenHeight;
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = ScreenCaptureKit.screenWidth > 0 ? ScreenCaptureKit.screenWidth : dm.widthPixels;
        screenHeight = ScreenCaptureKit.screenHeight > 0 ? ScreenCaptureKit.screenHeight : dm.heightPixels;

        int height = this.getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "ScreenCaptureKit.screenWidth:" + ScreenCaptureKit.screenWidth);
        Log.d(TAG, "ScreenCaptureKit.screenHeight:" + ScreenCaptureKit.screenHeight);
        Log.i(TAG, "initCapture: height: " + height + "; dm.densityDpi: " + dm.densityDpi);
        Log.i(TAG, "initCapture: screenWidth: " + screenWidth + ";screenHeight:" + screenHeight);

        // Two buffers let acquireLatestImage drop an older frame and return the newest.
        mImageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        // 有新图像可用时置位标记，供snapshot判断
        mImageReader.setOnImageAvailableListener(reader -> mImageAvailable = true, null);
        // The callback is registered before createVirtualDisplay, which Android 14 and later
        // require for a MediaProjection.
        mMediaProjection.registerCallback(MEDIA_PROJECTION_CALLBACK, null);
        // AUTO_MIRROR copies the default display into the reader's Surface, so each new frame
        // fires the listener above.
        mMediaProjection.createVirtualDisplay("mediaprojection",
                screenWidth, screenHeight, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);
    }

    /**
     * Replies code -1 when the reader is missing, no frame has arrived or none is queued;
     * otherwise saveImageToPhone writes the frame and sends the reply.
     */
    public void snapshot() {

        if (null != mImageReader) {
            if (mImageAvailable == false) {
                Log.i(TAG, "image is null");

                ScreenCaptureKit.startCaptureCallback.invoke(new JSONObject() {{
                    put("code", -1);
                    put("result", "截图失败");
                }});
                return;
            }
            Image image = mImageReader.acquireLatestImage();
            if (null == image) {
                // 再次判空，以免空指针
                Log.i(TAG, "image is null");
                ScreenCaptureKit.startCaptureCallback.invoke(new JSONObject() {{
                    put("code", -1);
                    put("result", "截图失败");
                }});
                return;
            }

            int width = image.getWidth();
            int height = image.getHeight();

            Log.i(TAG, "snapshot1: width: " + width + ";height:" + height);

            // Pixels sit in one plane, four bytes each for RGBA_8888, with each row possibly
            // padded out to rowStride bytes.
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32 and
            // bitmapWidth 1088, so each bitmap row takes exactly 4352 bytes and the copy reads the
            // buffer row for row.
            int rowPadding = rowStride - pixelStride * width;

            // create bitmap
            int bitmapWidth = width + rowPadding / pixelStride;
            Log.i(TAG, "rowStride:" + rowStride + ";rowPadding:" + rowPadding + ";pixelStride:" + pixelStride + ";bitmapWidth:" + bitmapWidth + ";snapshot2: width: " + width + ";height:" + height);

            // ARGB_8888 keeps four bytes per pixel in the same byte order as the reader's
            // RGBA_8888 data, so the raw copy needs no conversion.
            final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
            // 复制像素后裁掉每行末尾的填充字节
            bitmap.copyPixelsFromBuffer(buffer);
            final Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            bitmap.recycle();

            Log.i(TAG, "snapshot2: width: " + width + ";height:" + height);
            // The RGB_565 copy drops alpha and halves memory before encoding; the image is closed
            // only after the file is written.
            saveImageToPhone(newBitmap.copy(Bitmap.Config.RGB_565, false));
            image.close();
        } else {
            Log.i(TAG, "服务已关闭，请重新带来服务");

            ScreenCaptureKit.startCaptureCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("result", "服务已关闭，请重新带来服务");
            }});
        }
    }


    /**
     * Writes the bitmap as JPEG at quality 100 into the app's external capture directory whatever
     * extension the name carries; the JS reply goes through startCaptureCallback and the returned
     * path is ignored by snapshot.
     */
    private String saveImageToPhone(Bitmap bitmap) {

        String filePath = this.getExternalFilesDir("capture").getPath();
        String name = ScreenCaptureKit.name;
        File file;
        // An unset or empty name falls back to a millisecond timestamp.
        if (null == name || name.isEmpty()) {
            file = new File(filePath + File.separator + System.currentTimeMillis() + ".jpg");
        } else {
            file = new File(filePath + File.separator + name);
        }
        Log.d("ScreenCaptureKit", file.getPath());

        try {
            // Canonical paths resolve '..', so the file must land strictly inside the directory:
            // '../a.jpg' or '.' is rejected with code -1, while 'sub/a.jpg' passes but fails in
            // createNewFile unless sub exists, reaching the catch.
            String basePath = new File(filePath).getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                bitmap.recycle();
                ScreenCaptureKit.startCaptureCallback.invoke(new JSONObject() {{
                    put("code", -1);
                    put("result", "截图文件名无效");
                }});
                return file.getPath();
            }
            // An existing file of that name is deleted and recreated, so a repeated name
            // overwrites the earlier shot.
            if (!file.exists()) file.createNewFile();
            else {
                file.delete();
                file.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            bitmap.recycle();
            Log.d("saveImageToPhone", file.getPath());

            ScreenCaptureKit.startCaptureCallback.invoke(new JSONObject() {{
                put("code", 0);
                put("result", file.getPath());
            }});
        } catch (Exception e) {
            e.printStackTrace();

            // Any I/O failure is reported with the exception message as the result.
            ScreenCaptureKit.startCaptureCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("result", e.getMessage());
            }});
        }
        return file.getPath();
    }
}
