// Stand-in for the support library's MultiDexApplication, written from the app's use: the
// application base class that SetApplication extends.
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the library class, attachBaseContext here does not call MultiDex.install.
 */
public class MultiDexApplication extends Application {
}
