/*
 * Marks the app as left in the background, and as locked when a PIN is enabled, once no screen has
 * resumed for LOCK_TIME. Every screen calls startTimer in onPause and stopTimer in onResume on the
 * one shared instance. The lock is then shown by stopTimer, which opens the PIN screen over
 * whichever screen resumes.
 */
package de.drabero.knz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * Locks the app after it was in the background for LOCK_TIME. Each screen starts the countdown in
 * onPause and stops it in onResume, so it runs only while no screen of the app is in front.
 */
public class ActivityLock {

    // Zeit im Hintergrund bis zur Sperre (3 Minuten)
    public static final long LOCK_TIME = 3 * 60 * 1000;

    /**
     * Created by the first getInstance call and never cleared, so one pending countdown serves all
     * screens.
     */
    private static ActivityLock instance;

    private Activity activity;
    private Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {
            Globals.setAppWasInBackground(true);

            // Uses the latest caller's application context when one was passed, and the activity
            // only when it was not.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context != null ? context : activity);
            if (sharedPref.getBoolean("pin_code_enabled", false)) {
                Globals.setAppIsLocked(true);
            }
        }
    };

    private ActivityLock() {
    }

    /**
     * Always returns the same instance; it keeps the activity and context of the latest caller.
     */
    public static synchronized ActivityLock getInstance(Activity activity, Context context) {
        if (instance == null) {
            instance = new ActivityLock();
        }
        instance.activity = activity;
        instance.context = context;
        return instance;
    }

    public void startTimer() {
        // Removing the queued runnable first keeps at most one countdown, so each pause restarts
        // the full 180000 ms instead of stacking runs.
        handler.removeCallbacks(lockRunnable);
        handler.postDelayed(lockRunnable, LOCK_TIME);
    }

    /**
     * Cancels the countdown. When the app is locked, the PIN screen opens once over the screen in
     * front.
     */
    public void stopTimer() {
        handler.removeCallbacks(lockRunnable);

        // Both flags are Boolean and may be null, which counts as false here; setting
        // LockScreenPresent before starting the PIN screen keeps a later resume from opening a
        // second one.
        if (Boolean.TRUE.equals(Globals.getAppIsLocked()) && !Boolean.TRUE.equals(Globals.getLockScreenPresent())) {
            Globals.setLockScreenPresent(true);

            Intent intent = new Intent(activity, PassCodeActivity.class);
            intent.putExtra("mode", "enter");
            activity.startActivity(intent);
        }
    }
}
