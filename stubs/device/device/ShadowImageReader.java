// Stand-in for the screen that a virtual display mirrors into an ImageReader (Robolectric's reader
// yields no usable frame): while its surface mirrors the screen, acquireLatestImage gives a current
// RGBA_8888 frame of the windows shown, scaled to the reader's size; otherwise none. Its
// image-available listener hears when mirroring starts.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ImageReader.class)
public class ShadowImageReader {
    static final Set<Surface> MIRRORED = ConcurrentHashMap.newKeySet();

    @RealObject
    private ImageReader reader;
    private ReaderSurface surface;

    private static class ReaderSurface extends Surface {
        final ImageReader reader;

        ReaderSurface(ImageReader reader) {
            super(new SurfaceTexture(0));
            this.reader = reader;
        }
    }

    static void mirror(Surface surface) {
        MIRRORED.add(surface);
        if (surface instanceof ReaderSurface) {
            // The image-available listener is told only once, when mirroring starts. On Android it
            // hears each new frame.
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(((ReaderSurface) surface).reader)));
        }
    }

    @Implementation
    protected synchronized Surface getSurface() {
        if (surface == null) {
            surface = new ReaderSurface(reader);
        }
        return surface;
    }

    @Implementation
    protected Image acquireLatestImage() {
        // A frame is drawn fresh on every call from the app's own window views, with no limit on
        // how many are held. Android queues produced frames and throws IllegalStateException once
        // maxImages are acquired.
        if (!MIRRORED.contains(surface)) {
            return null;
        }
        Point size = new Point();
        RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        Bitmap screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            view.draw(canvas);
        }
        Bitmap frame = Bitmap.createScaledBitmap(screen, reader.getWidth(), reader.getHeight(), true);
        ByteBuffer buffer = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return new Frame(frame.getWidth(), frame.getHeight(), buffer);
    }

    private static class Frame extends Image {
        private final int width;
        private final int height;
        private final ByteBuffer buffer;

        Frame(int width, int height, ByteBuffer buffer) {
            this.width = width;
            this.height = height;
            this.buffer = buffer;
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // A new time on every call; on Android an image keeps the fixed timestamp of its
            // frame.
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        /**
         * Does nothing here; on Android, closing returns the buffer to its reader.
         */
        @Override
        public void close() {
        }
    }
}
