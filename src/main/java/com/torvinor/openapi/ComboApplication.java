/*
 * Keeps process-wide static state: the application context, set once per application by init, and
 * a weak reference to the last resumed activity, kept up to date through onActivityState.
 */
package com.torvinor.openapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.landaren.combo.framework.ComboInternal;
import com.landaren.combo.framework.LifecycleManager;

import java.lang.ref.WeakReference;

/**
 * The framework's Application: holds the app context and the activity on top, and loads the
 * modules when the app starts. A host with its own Application calls {@link #init(Application)}
 * from its onCreate instead.
 */
public class ComboApplication extends Application {
    private static Context context;
    /**
     * Weak so a destroyed activity that was never cleared can still be collected.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /** The activity that hosts SDK pages; finishCurrentSDKActivity only closes it. */
    public static final String SDK_ACTIVITY = "com.dalvivex.sdk.platform.SdkActivity";

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
    }

    public static void init(Application app) {
        // A second init with the same application returns early, so modules are not loaded twice.
        if (context == app.getApplicationContext()) {
            return;
        }
        // The context is set before attaching and loading modules, so a module reading getContext
        // while loading gets it.
        context = app.getApplicationContext();
        LifecycleManager.INSTANCE.attach(app);
        ComboInternal.loadModules(app);
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** Finishes the activity on top when it is an SDK page host. */
    public static void finishCurrentSDKActivity() {
        Activity activity = currentActivity.get();
        // Matched by exact class name, so an activity of any other class, a subclass included, is
        // left open.
        if (activity != null && SDK_ACTIVITY.equals(activity.getClass().getName())) {
            activity.finish();
        }
    }

    /** Called by LifecycleManager on every resume and destroy. */
    public static void onActivityState(Activity activity, boolean resumed) {
        if (resumed) {
            currentActivity = new WeakReference<>(activity);
        } else if (currentActivity.get() == activity) {
            // Cleared only when the destroyed activity is the one held, so destroying an activity
            // underneath keeps the one on top.
            currentActivity = new WeakReference<>(null);
        }
    }
}
