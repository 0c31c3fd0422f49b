// Stand-in for the support library's ActionBar, written from the app's call
// `getSupportActionBar().hide()` in GoogleLoginActivity and ScreenCaptureActivity_Backup: hide()
// hides the activity's platform action bar, if it has one.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
