// Stand-in for the support library's AppCompatActivity, written from the app's use: a plain
// android.app.Activity (not a FragmentActivity, so Glide uses the platform's fragments) that
// gives the fragment manager `l` and destroys its fragments with it, and the action bar `a`
// (obfuscated getSupportActionBar `b()`).
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.l;

public class AppCompatActivity extends Activity {
    private l fragmentManager;

    public l getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new l(this);
        }
        return fragmentManager;
    }

    public a b() {
        return new a(getActionBar());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragmentManager != null) {
            fragmentManager.destroy();
        }
    }
}
