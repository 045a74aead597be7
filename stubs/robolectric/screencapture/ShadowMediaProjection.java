/*
 * Stand-in for the screen-capture device under Robolectric, written for this project: a virtual
 * display of the projection posts one frame of the "screen" into the surface it is given. The
 * screen is the bitmap that a run or test hands to setScreen, blank when none was given.
 */
package screencapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private static Bitmap screen;

    public static void setScreen(Bitmap bitmap) {
        screen = bitmap;
    }

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
            int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.WHITE);
        if (screen != null) canvas.drawBitmap(screen, 0f, 0f, null);
        surface.unlockCanvasAndPost(canvas);
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        return displayManager.createVirtualDisplay(name, width, height, dpi, null, 0);
    }

    @Implementation
    protected void stop() {
    }
}
