/*
 * The host's part of a run, for this project: Robolectric stands in for the Android device. It
 * opens the launcher activity as the launcher does, with the permissions and the overlay grant
 * that a user gives, starts the service that the activity asked for as Android does, and prints
 * what shows. Run it with: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        device.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE);
        ShadowSettings.setCanDrawOverlays(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("Opened " + launcher.getSimpleName() + "; finishing: " + controller.get().isFinishing());
        if (controller.get().isFinishing()) controller.pause().stop().destroy();

        // Only the first service the activity asked for is started, whereas Android runs every
        // start request.
        Intent serviceIntent = device.getNextStartedService();
        if (serviceIntent == null) {
            System.out.println("No service was started.");
            return;
        }
        Class<? extends Service> serviceClass =
                (Class<? extends Service>) Class.forName(serviceIntent.getComponent().getClassName());
        Robolectric.buildService(serviceClass, serviceIntent).create().startCommand(0, 1);
        System.out.println("Started " + serviceClass.getSimpleName());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View window : Shadow.<ShadowWindowManagerImpl>extract(windowManager).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("Window " + window.getClass().getSimpleName() + name(window) + " at x=" + params.x
                    + ", y=" + params.y + " from the screen centre, "
                    + (window.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
    }

    private static String name(View view) {
        if (view.getId() != View.NO_ID) return " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) return name(((ViewGroup) view).getChildAt(0));
        return "";
    }
}
