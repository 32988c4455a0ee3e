/*
 * Records the screen into an mp4 file for a page. start builds a MediaRecorder that takes its
 * video from a surface, points a virtual display from the MediaProjection at that surface so the
 * screen is mirrored into the recorder, and answers the page's callback exactly once. release
 * later takes down the recorder, the display and the projection. The recorder and display fields
 * are set only by start, so release depends on a start that got past creating both.
 */
package com.brinetix.screen_shot;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Records the projection into an mp4: a MediaRecorder with a SURFACE video source, fed by a
 * virtual display that mirrors the screen.
 */
public class ScreenRecordService {
    private final int width;
    private final int height;
    private final int bitRate;
    private final int dpi;
    private final MediaProjection mediaProjection;
    private final String path;
    private final UniJSCallback uniJSCallback;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;

    public ScreenRecordService(int width, int height, int bitRate, int dpi, MediaProjection mediaProjection, String path, JSONObject jsonObject, UniJSCallback uniJSCallback) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.dpi = dpi;
        this.mediaProjection = mediaProjection;
        this.path = path;
        this.uniJSCallback = uniJSCallback;
    }

    /**
     * Answers the callback once: success true with the path, or false with the message.
     */
    public void start() {
        JSONObject jsonObject1 = new JSONObject();
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs its steps in this order: source, then output format, then
            // encoder, size, rate and file, then prepare. Setting them in another order throws
            // IllegalStateException, which the catch turns into a failed answer.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoEncodingBitRate(bitRate);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setOutputFile(path);
            mediaRecorder.prepare();
            // The display is created only after prepare because a SURFACE recorder hands out its
            // input surface only once it is prepared. The millisecond suffix gives each
            // recording's display its own name.
            virtualDisplay = mediaProjection.createVirtualDisplay("screen-record-" + System.currentTimeMillis(),
                    width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
            // Recording starts after the display exists, so frames are already flowing into the
            // surface.
            mediaRecorder.start();
            jsonObject1.put("success", true);
            jsonObject1.put("path", path);
        } catch (Exception e) {
            jsonObject1.put("success", false);
            jsonObject1.put("msg", e.getMessage());
        }
        uniJSCallback.invoke(jsonObject1);
    }

    /**
     * Stops and frees the recorder, then the display and the projection.
     */
    public void release() {
        // Precondition: start succeeded. The recorder must be stopped before it is released, and
        // the display is released before the projection it came from is stopped.
        mediaRecorder.stop();
        mediaRecorder.release();
        virtualDisplay.release();
        mediaProjection.stop();
    }
}
