// Stand-in for the support library's FragmentActivity: Glide 3.7 checks
// `context instanceof FragmentActivity`, so the class must exist. No activity of the app is one
// (AppCompatActivity extends android.app.Activity), so Glide uses the platform's fragments.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
