/*
 * Tracks whether the app process is in the foreground and owns the process's geofence Repository.
 * onCreate registers the instance with ProcessLifecycleOwner, whose callbacks set or clear a
 * static flag that other code reads through isBackgrounded or the companion, without a reference
 * to the Application.
 */
package se.zalvanix.unified;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import app.geofence.Repository;

import io.flutter.app.FlutterApplication;

public final class AppApplication extends FlutterApplication implements LifecycleObserver {
    private final String tag;
    private Repository repository;

    // Set while the app process is in the background.
    private static boolean backgrounded = false;

    public static final Companion companion = new Companion();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during the rest of startup.
        MultiDex.install(this);
    }


    /**
     * Returns null until onCreate has run.
     */
    public final Repository getRepository() {
        return this.repository;
    }

    public AppApplication() {
        tag = "APPLICATION - " + AppApplication.class.getSimpleName();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void onAppBackgrounded() {
        backgrounded = true;
    }

    /**
     * A process-level pause is enough on its own to mark the app as backgrounded; either start or
     * resume clears the flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public final void onAppPaused() {
        backgrounded = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onAppForegrounded() {
        backgrounded = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onAppResumed() {
        backgrounded = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here makes the four annotated methods get process-wide events, not
        // per-activity ones.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        this.repository = new Repository(this);
    }


    public static final boolean isBackgrounded() {
        return backgrounded;
    }

    /**
     * Reached through the static companion field; it reads the same flag as isBackgrounded.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean isAppBackgrounded() {
            return isBackgrounded();
        }
    }
}
