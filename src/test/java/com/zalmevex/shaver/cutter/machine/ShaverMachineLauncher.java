/*
 * Holds the helpers both other tests share: media info for the shadow MediaPlayer, draining the
 * promotion's background tasks and sending touches to the shaver image. Its one test replays
 * launches, printing for each the image, sound and vibration state and the dialogs it opened, then
 * presses and releases the image and destroys the activity before the next.
 */
package com.zalmevex.shaver.cutter.machine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start under Robolectric, its host here: launches CensorBleepActivity -Dlaunches=N times (default 1),
 * keeping the prefs between launches as a phone does, and on each launch holds and releases the shaver image.
 * Its name keeps it out of the normal test run: mvn -q test -Dtest=ShaverMachineLauncher -Dlaunches=7
 */
@RunWith(RobolectricTestRunner.class)
public class ShaverMachineLauncher {

    /** The host's decoder: Robolectric's MediaPlayer plays nothing it has no media info for. */
    static void provideMediaInfo() {
        // Every data source gets the same info, 500 ms long with no preparation delay, so any
        // sound the activity loads can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Waits for the promotion's AsyncTasks, which run one after another, then runs what they posted. */
    static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in submission order, so this countdown runs
        // only after every task queued before it; a task queued later is not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the promotion's tasks did not finish");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(ImageView image, int action) {
        long now = SystemClock.uptimeMillis();
        // Each event carries down time now and position 0,0 and goes straight to the view, not
        // through the window.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void launch() throws InterruptedException {
        provideMediaInfo();
        // A missing or non-numeric launches property gives 1; 0 or less runs no launch.
        int launches = Integer.getInteger("launches", 1);
        for (int n = 1; n <= launches; n++) {
            // Shown dialogs pile up over the whole run, so this count isolates the dialogs of this
            // launch.
            int dialogsBefore = ShadowDialog.getShownDialogs().size();
            ActivityController<CensorBleepActivity> controller = Robolectric.buildActivity(CensorBleepActivity.class).setup();
            CensorBleepActivity activity = controller.get();
            finishTasks();
            ImageView image = activity.findViewById(R.id.shaver_image);
            System.out.println("Launch " + n + ": the screen shows " + screen(activity, image));
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (Dialog dialog : dialogs.subList(dialogsBefore, dialogs.size())) {
                // Every dialog a launch shows must be an AlertDialog, or the cast fails.
                System.out.println("  dialog \"" + shadowOf((AlertDialog) dialog).getTitle() + "\": "
                        + shadowOf((AlertDialog) dialog).getMessage());
            }
            touch(image, MotionEvent.ACTION_DOWN);
            System.out.println("  held: " + screen(activity, image));
            touch(image, MotionEvent.ACTION_UP);
            System.out.println("  released: " + screen(activity, image));
            controller.pause().stop().destroy();
        }
    }

    private static String screen(CensorBleepActivity activity, ImageView image) {
        // Throws if the drawable was not created from a resource, since id 0 has no entry name.
        String shown = activity.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
        MediaPlayer sound = ReflectionHelpers.getField(activity, "mp");
        boolean playing = sound != null && shadowOf(sound).getState() == ShadowMediaPlayer.State.STARTED;
        boolean vibrating = shadowOf(activity.getSystemService(Vibrator.class)).isVibrating();
        // Gives, for example, shaver_on, sound playing, vibrating while held.
        return shown + (playing ? ", sound playing" : ", silent") + (vibrating ? ", vibrating" : ", not vibrating");
    }
}
