// Working replacement for the support library's fragment manager (obfuscated name `l`), written
// from the app's use: AppCompatActivity hands it out, the pager adapter `q` puts fragments' views
// into the pager's pages through it, and the activity's onDestroy destroys its fragments.
package android.support.v4.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class l {
    private final Activity activity;
    private final ArrayList<g> fragments = new ArrayList<>();

    public l(Activity activity) {
        this.activity = activity;
    }

    /** Attaches the fragment (once) and adds the view it creates to the container. */
    public void add(g fragment, ViewGroup container) {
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

    public void destroy() {
        for (g fragment : fragments) {
            fragment.onDestroy();
        }
        fragments.clear();
    }
}
