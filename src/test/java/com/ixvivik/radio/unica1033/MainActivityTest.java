/*
 * Drives the radio's main screen under Robolectric, checking what the user sees, which intents and
 * services it starts, and the notification shown while audio plays. Each test opens the screen
 * through Launcher.start, which binds the player service before building the launcher activity.
 * The controller and any StudioServer are kept in fields so close can tear both down after the
 * test. Playback runs on real background threads, so tests wait through idleUntil, which sleeps
 * and drains the main looper until a visible state appears. Tests that want the stream unreachable
 * simply create no server.
 */
package com.ixvivik.radio.unica1033;

import static com.ixvivik.radio.unica1033.Launcher.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import studio.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Left null by tests that expect the stream or the links to get no answer.
     */
    private StudioServer server;
    private ActivityController<? extends Activity> screen;

    /**
     * Runs after every test; each part is skipped when the test never created it, or, for screen,
     * already destroyed it and set the field to null.
     */
    @After
    public void close() {
        if (server != null) {
            server.stop();
        }
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, because the stream is fetched and decoded on real threads that
        // the looper does not drive.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once 15 s pass with the condition still false, instead of
            // hanging the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping lets background threads make progress; idling then runs whatever they
            // posted to the main thread, such as view changes.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity open() throws Exception {
        // Kept in the field so close can pause, stop and destroy it.
        screen = Launcher.start();
        return (MainActivity) screen.get();
    }

    private static void touch(Activity activity, int id) {
        // Sends a lone ACTION_DOWN at (0, 0) with no ACTION_UP, so only a handler of the touch
        // down itself sees it, not a click listener.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static List<Notification> notifications(Activity activity) {
        // Robolectric's shadow holds only notifications not yet cancelled, which the pause and
        // exit tests rely on.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void opensTheScreen() throws Exception {
        // Set to 7 before the screen opens, so the bar's progress of 7 can only come from the
        // volume read at startup.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MainActivity activity = open();

        // The first activity started at launch asks to exempt this app's own package from battery
        // optimisation.
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.ixvivik.radio.unica1033", battery.getDataString());
        assertFalse(visible(activity, R.id.NoPlayer));
        for (int id : new int[] {R.id.imgFb, R.id.imgTwt, R.id.imgMail, R.id.cmdMensaje}) {
            assertTrue(visible(activity, id));
        }
        SeekBar volume = activity.findViewById(R.id.skVolume);
        assertEquals(15, volume.getMax());
        assertEquals(7, volume.getProgress());
        // Besides the one binding, the screen also starts the player service explicitly.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        assertEquals(player.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void playsTheStreamWithANotification() throws Exception {
        server = new StudioServer();
        MainActivity activity = open();

        // The spinner shows at once; the pause icon replaces it once audio plays.
        assertTrue(visible(activity, R.id.pbCargando));
        idleUntil(() -> visible(activity, R.id.icPause) && !visible(activity, R.id.pbCargando));
        assertFalse(visible(activity, R.id.icPlay));
        Notification playing = notifications(activity).get(0);
        assertEquals("Reproduciendo", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification reopens MainActivity, checked through the PendingIntent's saved
        // intent.
        assertEquals(MainActivity.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseStopsAndPlayStartsAgain() throws Exception {
        server = new StudioServer();
        MainActivity activity = open();
        idleUntil(() -> visible(activity, R.id.icPause));

        // Pausing ends the stream: the play icon returns and the notification is removed.
        touch(activity, R.id.icPause);
        idleUntil(() -> visible(activity, R.id.icPlay));
        assertTrue(notifications(activity).isEmpty());

        touch(activity, R.id.icPlay);
        // Playing again opens a new connection, so wait for the spinner to clear before counting
        // one notification.
        idleUntil(() -> visible(activity, R.id.icPause) && !visible(activity, R.id.pbCargando));
        assertEquals(1, notifications(activity).size());
    }

    @Test
    public void returningToTheScreenKeepsOnePollerThatStopsWithIt() throws Exception {
        server = new StudioServer();
        MainActivity activity = open();
        idleUntil(() -> visible(activity, R.id.icPause));
        // Leaving and returning to the screen must not leave a second poller of the player state
        // running.
        screen.pause().stop().restart().resume();

        touch(activity, R.id.icPause);
        idleUntil(() -> visible(activity, R.id.icPlay));
        screen.pause().stop().destroy();
        screen = null;
        // Once the screen is destroyed, icPlay is hidden by hand; a poller still running after 2.5
        // s would make it visible again.
        activity.icPlay.setVisibility(View.GONE);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(visible(activity, R.id.icPlay));
    }

    @Test
    public void retriesAFailedStreamUntilTheServerIsUp() throws Exception {
        MainActivity activity = open();
        // With no server the first connection fails, yet the screen stays in its loading state and
        // shows no notification.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(activity, R.id.pbCargando));
        assertFalse(visible(activity, R.id.icPlay));
        assertTrue(notifications(activity).isEmpty());

        // The server starts late, so the stream must recover by retrying without any user action.
        server = new StudioServer();
        idleUntil(() -> visible(activity, R.id.icPause) && !visible(activity, R.id.pbCargando));
    }

    @Test
    public void draggingTheVolumeBarSetsTheMusicVolume() throws Exception {
        MainActivity activity = open();
        SeekBar volume = activity.findViewById(R.id.skVolume);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // Changed after open, so the bar no longer matches the stream volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);

        drag.onStartTrackingTouch(volume);
        // Moving the bar mid-drag leaves the volume at 10; it is applied only when the touch
        // stops, giving 3.
        volume.setProgress(3);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag.onStopTrackingTouch(volume);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void messageButtonOpensTheWhatsappChat() throws Exception {
        MainActivity activity = open();
        // Drains the battery request started at launch so the next started intent is the one under
        // test.
        shadowOf(activity).getNextStartedActivity();

        // The message button sends straight to a fixed chat in the messaging app's conversation
        // activity, giving the number both as text and as a jid.
        activity.findViewById(R.id.cmdMensaje).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        assertEquals("+51 999 000 111", chat.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("51999000111@s.whatsapp.net", chat.getStringExtra("jid"));
    }

    @Test
    public void linksOpenOnlyWhenAnAppHandlesThem() throws Exception {
        MainActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity();
        int[] icons = {R.id.imgFb, R.id.imgTwt, R.id.imgMail};
        String[] links = {activity.getString(R.string.url_facebook), activity.getString(R.string.url_twitter), activity.getString(R.string.email)};

        for (int icon : icons) {
            activity.findViewById(icon).performClick();
            // With no app resolving the link, the click starts nothing.
            assertNull(shadow.getNextStartedActivity());
        }
        for (int i = 0; i < icons.length; i++) {
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "org.example.viewer";
            handler.activityInfo.name = "Viewer";
            // Registers a handler for exactly this VIEW intent; only then does the click start it.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(links[i])), handler);
            activity.findViewById(icons[i]).performClick();
            Intent opened = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(links[i], opened.getDataString());
        }
    }

    @Test
    public void creditsOpenTheStudioPage() throws Exception {
        MainActivity activity = open();
        shadowOf(activity).getNextStartedActivity();

        // Both credit lines react to a touch down and open the same page.
        for (int id : new int[] {R.id.txtLocu, R.id.txtLocu2}) {
            touch(activity, id);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("http://www.studio.example", page.getDataString());
        }
    }

    @Test
    public void exitStopsTheStreamAndClosesTheScreen() throws Exception {
        server = new StudioServer();
        MainActivity activity = open();
        idleUntil(() -> visible(activity, R.id.icPause));

        // The exit menu item finishes the activity at once, and the notification goes a moment
        // later when the stream stops.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.item1));
        assertTrue(activity.isFinishing());
        idleUntil(() -> notifications(activity).isEmpty());
    }
}
