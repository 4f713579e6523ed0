package calvivo.com.student;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run: Robolectric's ShadowTabHost adds the tab indicators to the
 * TabHost instead of its TabWidget, where TabbarActivity looks them up. Named in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Declares no methods, so TabSpec also runs its framework code unshadowed.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
