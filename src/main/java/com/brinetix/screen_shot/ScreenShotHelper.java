/*
 * Captures the screen through MediaProjection, either as one still image or as a recording handed
 * to ScreenRecordService. Each start call builds a fresh projection from the stored consent
 * result. For a still, startScreenShot sizes an ImageReader and createVirtualDisplay mirrors the
 * screen into the reader's surface. Once the display reports resumed, a CreateBitmapTask copies
 * one frame into a Bitmap off the main thread, tears down the display, reader and projection, and
 * hands the bitmap and a tag to the listener. mStopped is shared between the display callback and
 * that task so polling can end.
 */
package com.brinetix.screen_shot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;

public class ScreenShotHelper {
    /**
     * A soft reference, so getContext may return null once the context has been collected; every
     * size and service lookup goes through it.
     */
    private final SoftReference<Context> mRefContext;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private volatile boolean mStopped;
    private OnScreenShotListener mOnScreenShotListener;
    /**
     * The consent result from the screen capture intent, kept so each start call can pass it to
     * getMediaProjection.
     */
    private Intent data;
    private int resultCode;
    /**
     * Set by startScreenRecord so the module can later report where the recording was written.
     */
    public String tmp_file_path;

    public ScreenShotHelper(Context context, int resultCode, Intent data) {
        mRefContext = new SoftReference<>(context);
        this.resultCode = resultCode;
        this.data = data;
    }

    public ScreenRecordService mediaRecord;

    public void startScreenRecord(final JSONObject jsonObject, UniJSCallback uniJSCallback) {
        Point point = getScreenSize(getContext());
        mMediaProjection = getMediaProjectionManager().getMediaProjection(resultCode, data);
        // The "path" option wins; otherwise a generated name with the mp4 extension is used.
        tmp_file_path = jsonObject.containsKey("path") ? jsonObject.getString("path") : Tools.getFileName("mp4");
        File tmp_file = new File(tmp_file_path);
        // The recording is sized to the full screen from getScreenSize.
        mediaRecord = new ScreenRecordService(point.x, point.y, 4000000, 1, mMediaProjection, tmp_file.getAbsolutePath(), jsonObject, uniJSCallback);
        mediaRecord.start();
    }

    /**
     * 截屏开始
     *
     * @param jsonObject
     * @param onScreenShotListener
     */
    public void startScreenShot(final JSONObject jsonObject, OnScreenShotListener onScreenShotListener) {
        mOnScreenShotListener = onScreenShotListener;
        Point screenSize = getScreenSize(getContext());
        mMediaProjection = getMediaProjectionManager().getMediaProjection(resultCode, data);
        // The reader holds at most one image; "width" and "height" each fall back to the screen
        // size on their own, so a request with only "width" gets that width and the screen height.
        mImageReader = ImageReader.newInstance(jsonObject.containsKey("width") ? jsonObject.getIntValue("width") : screenSize.x, jsonObject.containsKey("height") ? jsonObject.getIntValue("height") : screenSize.y, PixelFormat.RGBA_8888, 1);
        createVirtualDisplay();
    }

    private MediaProjectionManager getMediaProjectionManager() {
        return (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    private void createVirtualDisplay() {
        // A Handler built with no arguments binds to the calling thread's Looper, so this must run
        // on a thread that has one; the delayed task is posted there.
        Handler handler = new Handler();
        Point screenSize = getScreenSize(getContext());
        // Cleared here so a true value left from an earlier shot does not make the next task
        // return null at once.
        mStopped = false;

        // The display is always screen-sized, whatever size the reader has, and the timestamp
        // gives each display a distinct name.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror-" + System.currentTimeMillis(),
                screenSize.x, screenSize.y, Resources.getSystem().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        Log.e("rlr", "onPaused: ");
                    }

                    @Override
                    public void onResumed() {
                        Log.e("rlr", "onResumed: ");
                        Log.e("rlr", "createVirtualDisplay");
                        // Each resume schedules one new task after 200 ms.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new CreateBitmapTask().execute();
                            }
                        }, 200);
                    }

                    @Override
                    public void onStopped() {
                        Log.e("rlr", "onStopped: ");
                        // Lets the polling loop in CreateBitmapTask stop waiting and return no
                        // bitmap.
                        mStopped = true;
                    }
                }, null);


    }

    private Context getContext() {
        return mRefContext.get();
    }

    /**
     * The frame is read off the main thread. onPostExecute then releases the display and its reader
     * and stops the projection, so each projection serves exactly one shot.
     */
    public class CreateBitmapTask extends AsyncTask<Image, Void, Bitmap> {
        /**
         * Stays 0 when the first acquire already has a frame; becomes -1 once any retry is needed,
         * and that value reaches the listener.
         */
        int tag = 0;

        @Override
        protected Bitmap doInBackground(Image... params) {
            // The params are ignored; the frame always comes from mImageReader.
            Image acquireLatestImage = mImageReader.acquireLatestImage();
            // 没有取到图像时轮询等待，并标记 tag 为 -1
            while (acquireLatestImage == null) {
                // Each retry sleeps 500 ms on both sides of the acquire, so one retry takes about
                // 1 s. The loop exits when a frame arrives, or with no bitmap once the display has
                // stopped.
                tag = -1;
                if (mStopped) return null;
                try {
                    Thread.sleep(500);
                    acquireLatestImage = mImageReader.acquireLatestImage();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }
            int width = acquireLatestImage.getWidth();
            int height = acquireLatestImage.getHeight();
            final Image.Plane[] planes = acquireLatestImage.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //在某些设备中一个行的长度 可能不等于 （图像宽度 x 每个透明像素占用的内存大小）所以我们需要用 实际行长度 / 每个像素占用的内存 得到 rowPadding
            int rowPadding = planes[0].getRowStride() - pixelStride * width;
            //生成bitmap
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            // The bitmap is widened by the padding pixels so its rows line
            // up with the buffer's rows. That lets one bulk copy work.
            bitmap.copyPixelsFromBuffer(buffer);
            //生成需要用的bitmap 去除多余的黑边
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            acquireLatestImage.close();

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread; cleanup happens even for a null bitmap, and the listener,
            // if any, is called only after the capture resources are gone.
            mVirtualDisplay.release();
            mImageReader.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mMediaProjection.stop();
            }
            if (mOnScreenShotListener != null) {
                mOnScreenShotListener.onFinish(bitmap, tag);
            }
        }
    }

    interface OnScreenShotListener {
        void onFinish(Bitmap bitmap, int tag);
    }

    /**
     * getRealSize from API 17 includes the system bar area, getSize serves API 13 to 16, and older
     * versions use the display's width and height calls.
     */
    public Point getScreenSize(Context context) {
        Configuration cfg = context.getResources().getConfiguration();
        int w;
        int h;
        WindowManager windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
                w = size.x;
                h = size.y;
            } else {
                display.getSize(size);
                w = size.x;
                h = size.y;
            }
        } else {
            w = display.getWidth();
            h = display.getHeight();
        }
        return new Point(w, h);
    }

}
