/*
 * Checks CensorBleepActivity's screen and its press-and-hold behaviour: the launch shows the idle
 * shaver image fullscreen with no title and routes volume keys to the music stream. Pressing the
 * image swaps in the on image, plays a looping raw sound and vibrates. Releasing, cancelling the
 * touch or tearing down the activity must release the player and stop vibration. The player is
 * read from the private field mp by reflection, so renaming that field breaks these tests.
 */
package com.zalmevex.shaver.cutter.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CensorBleepActivityTest {

    private ActivityController<CensorBleepActivity> controller;
    private CensorBleepActivity activity;
    private ImageView image;

    @Before
    public void launch() {
        // Needed before setup, because the shadow MediaPlayer cannot prepare the raw sound without
        // media info.
        ShaverMachineLauncher.provideMediaInfo();
        controller = Robolectric.buildActivity(CensorBleepActivity.class).setup();
        activity = controller.get();
        image = activity.findViewById(R.id.shaver_image);
    }

    @Test
    public void launchShowsTheIdleShaverFullscreenWithoutTitle() {
        // getCreatedFromResId names the resource the drawable was loaded from, so this checks
        // which image is shown.
        assertEquals(R.drawable.shaver_blue, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    @Test
    public void holdingTheImageShavesAndReleasingCancellingOrLeavingStopsIt() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        MediaPlayer first = press();
        ShadowMediaPlayer sound = shadowOf(first);
        assertEquals(R.drawable.shaver_on, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(State.STARTED, sound.getState());
        assertTrue(first.isLooping());
        assertEquals(R.raw.shaver, sound.getSourceResId());
        assertTrue(vibrator.isVibrating());

        ShaverMachineLauncher.touch(image, MotionEvent.ACTION_UP);
        // END is the state after release(), so the activity frees the player instead of only
        // pausing it.
        assertEquals(State.END, sound.getState());
        assertFalse(vibrator.isVibrating());
        assertEquals(R.drawable.shaver_blue, shadowOf(image.getDrawable()).getCreatedFromResId());

        MediaPlayer second = press();
        // Each press makes a new player, since the previous one was released.
        assertNotSame(first, second);
        assertEquals(State.STARTED, shadowOf(second).getState());
        assertTrue(vibrator.isVibrating());

        ShaverMachineLauncher.touch(image, MotionEvent.ACTION_CANCEL);
        assertEquals(State.END, shadowOf(second).getState());
        assertFalse(vibrator.isVibrating());
        assertEquals(R.drawable.shaver_blue, shadowOf(image.getDrawable()).getCreatedFromResId());

        MediaPlayer third = press();
        // Leaving while still held must stop sound and vibration too, with no up event sent.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(third).getState());
        assertFalse(vibrator.isVibrating());
    }

    private MediaPlayer press() {
        ShaverMachineLauncher.touch(image, MotionEvent.ACTION_DOWN);
        // Null if the press made no player.
        return ReflectionHelpers.getField(activity, "mp");
    }
}
