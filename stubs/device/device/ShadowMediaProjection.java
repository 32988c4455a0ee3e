// Stand-in for Android's MediaProjection, which Robolectric lacks: a virtual display made through
// it says onResumed and mirrors the screen into its surface until the projection stops; stop tells
// the registered callbacks.
package device;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private final Map<MediaProjection.Callback, Handler> callbacks = new HashMap<>();
    private final List<Surface> surfaces = new ArrayList<>();

    /**
     * The context, token and display manager are dropped; createVirtualDisplay uses the
     * application's DisplayManager instead.
     */
    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, orMain(handler));
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, width, height, dpi, surface, flags);
        surfaces.add(surface);
        ShadowImageReader.mirror(surface);
        if (callback != null) {
            orMain(handler).post(callback::onResumed);
        }
        return display;
    }

    @Implementation
    protected void stop() {
        ShadowImageReader.MIRRORED.removeAll(surfaces);
        surfaces.clear();
        callbacks.forEach((callback, handler) -> handler.post(callback::onStop));
    }

    private static Handler orMain(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }
}
