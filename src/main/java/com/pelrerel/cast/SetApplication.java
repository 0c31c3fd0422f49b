/*
 * Sets up the process when the app starts and offers static helpers the rest of the app calls
 * through the `instance` field. `attachBaseContext` installs multidex, then `onCreate` stores the
 * instance, loads default preferences, starts the ad SDK, reads package info, registers the
 * activity counter and installs the crash handler once. The helpers run work on a low-priority
 * pool or on the main thread, report version data and give a `cast` folder. Every helper that
 * reads `instance` needs `onCreate` to have run first.
 */
package com.pelrerel.cast;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.pelrerel.cast.ads.AdManager;
import com.pelrerel.cast.paging.SdkLevel;

import common.app.debug.CrashHandler;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SetApplication extends MultiDexApplication {

    /**
     * Assigned in `onCreate` and read by the static helpers; `volatile` makes the assignment
     * visible to pool threads that call them.
     */
    private static volatile SetApplication instance;
    /**
     * Stays null until `onCreate` reads it, and stays null when that lookup fails; the version
     * getters then return their defaults.
     */
    private static PackageInfo packageInfo;

    public static Context getAppContext() {
        return instance;
    }

    public static File getCastDir(Context context){
        // getExternalFilesDir returns null when external storage is unavailable; the app's internal
        // files folder is used then.
        File base=context.getExternalFilesDir(null);
        File dir=new File((base != null ? base : context.getFilesDir()).getAbsolutePath()+"/cast");
        // The folder, with any missing parents, is created on the first call; later calls find it
        // and only return it.
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Pool threads run at minimum priority, so background work gives way to the UI thread.
     */
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };

    /**
     * Off the main thread the task runs inline, so the caller waits for it to finish; only
     * main-thread callers hand the task to the pool.
     */
    public static void runInBackground(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            task.run();
        } else {
            instance.executor.execute(task);
        }
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    private static SharedPreferences preferences;
    private static int startedActivities = 0;

    /**
     * Uses the processor count on Android 4.2 and later, otherwise 2, and never less than 1; on an
     * 8-core device this is 8.
     */
    private final int maxThreads = Math.max(SdkLevel.isJellyBeanMr1 ? Runtime.getRuntime().availableProcessors() : 2, 1);
    /**
     * The core size is at most 2. Because the queue is unbounded, the pool adds threads only up to
     * the core size, and further tasks wait in the queue.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.min(2, maxThreads), maxThreads, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), threadFactory);

    /**
     * Bound to the main looper, so tasks posted here run on the UI thread whichever thread posts
     * them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Mirrors `runInBackground`: on the main thread the task runs at once, otherwise it is posted
     * and runs later, after the caller has moved on.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            instance.mainHandler.post(task);
        }
    }

    private static CrashHandler crashHandler;

    /**
     * Returns "0.0.0" when package info was never read.
     */
    public static String getVersionName() {
        if (packageInfo == null) {
            return "0.0.0";
        }
        return packageInfo.versionName;
    }

    public static int getVersionCode() {
        if (packageInfo == null) {
            return 0;
        }
        return packageInfo.versionCode;
    }

    /**
     * The count rises in `onActivityStarted` and falls in `onActivityStopped`, so this is true
     * while any activity is between those two calls.
     */
    public static boolean hasStartedActivity() {
        return startedActivities > 0;
    }

    /**
     * Built only on Android 4.0 and later; below that it is null, `onCreate` skips registration
     * and the count stays 0.
     */
    private static android.app.Application.ActivityLifecycleCallbacks lifecycleCallbacks = SdkLevel.isIceCreamSandwich ? new android.app.Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    } : null;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs here, before `onCreate`, so classes in secondary dex files can be loaded from the
        // start.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // Set before anything else, so helpers called during the rest of `onCreate` already see
        // the instance.
        instance = this;
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The first `getInstance` call builds the manager, which initializes the mobile ads SDK
        // with `AdManager.appId`.
        AdManager.getInstance(this);

        try {
            // A missing package is ignored, which leaves `packageInfo` null.
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (lifecycleCallbacks != null) {
            registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // The static guard installs the default handler only once per process.
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

}
