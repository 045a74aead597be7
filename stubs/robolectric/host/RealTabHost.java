/*
 * A correction to the host, for this project: Robolectric's own TabHost shadow looks for the
 * TabWidget in an activity only, and the vote view is an overlay window. These empty shadows,
 * registered in robolectric.properties, let the real TabHost and TabSpec run.
 */
package host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
