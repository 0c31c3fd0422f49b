// Stand-in for the support library's action bar (obfuscated name `a`), written from the app's
// call `b().b()` in GoogleLoginActivity and ScreenCaptureActivity_Backup: b() hides the
// activity's platform action bar, if it has one.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void b() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
