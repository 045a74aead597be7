/*
 * Stand-in for the screen-capture device under Robolectric, written for this project: the host
 * has no capture service, so the grant hands out a MediaProjection that ShadowMediaProjection
 * serves.
 */
package screencapture;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(android.media.projection.MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        Context context = RuntimeEnvironment.getApplication();
        return new MediaProjection(context, (IMediaProjection) null,
                context.getSystemService(DisplayManager.class));
    }
}
