// Stand-in for the support library's AppCompatActivity, written from the app's use: a plain
// android.app.Activity (not a FragmentActivity, so Glide uses the platform's fragments) that
// gives the FragmentManager and destroys its fragments with it, and the ActionBar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }

    public ActionBar getSupportActionBar() {
        // Never null here, unlike the library when there is no action bar.
        return new ActionBar(getActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragmentManager != null) {
            fragmentManager.destroy();
        }
    }
}
