/*
 * The app's start, a stand-in for Android's host under Robolectric: it creates the player service and
 * hands its binder to bindService as Android would, launches the manifest's launcher activity through
 * its lifecycle, and runs the main looper for -Dseconds (30 by default), printing what the screen shows.
 * Run from the project's root: mvn -q test -Dtest=Launcher -Dseconds=30
 */
package com.ixvivik.radio.unica1033;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Android's part: the service to bind, then the launcher activity, created, started and resumed. */
    static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        player service = Robolectric.setupService(player.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, player.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launch).setup();
    }

    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> screen = start();
        Activity activity = screen.get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = "shows:" + (visible(activity, R.id.icPlay) ? " play" : "") + (visible(activity, R.id.icPause) ? " pause" : "")
                    + (visible(activity, R.id.pbCargando) ? " loading" : "") + "; notification:";
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                now += " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(100);
        }
        screen.pause().stop().destroy();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
