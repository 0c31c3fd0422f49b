// Working replacement for the support library's FragmentManager, written from the app's use:
// AppCompatActivity hands it out, the FragmentPagerAdapter puts fragments' views into the pager's
// pages through it, and the activity's onDestroy destroys its fragments.
package android.support.v4.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private final Activity activity;
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    /** Attaches the fragment (once) and adds the view it creates to the container. */
    public void add(Fragment fragment, ViewGroup container) {
        if (!fragments.contains(fragment)) {
            fragments.add(fragment);
            fragment.activity = activity;
            fragment.onCreate(null);
        }
        View view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    /**
     * Only onDestroy is called; the library also calls onDestroyView and onDetach.
     */
    public void destroy() {
        for (Fragment fragment : fragments) {
            fragment.onDestroy();
        }
        fragments.clear();
    }
}
