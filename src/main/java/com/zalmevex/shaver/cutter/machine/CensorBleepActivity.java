/*
 * Plays a looping shaver sound with continuous vibration for as long as the shaver image is held
 * down, and swaps the image between its on and off drawables. Touch down calls beginBleep and
 * touch up or cancel calls endBleep, with buttonOn keeping the two paired, so each press creates
 * one MediaPlayer and releases it once. Each launch also builds the promotion helper, which may
 * show its dialogs over this activity.
 */
package com.zalmevex.shaver.cutter.machine;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class CensorBleepActivity extends Activity {
	
    private MediaPlayer mp;
    private Vibrator vibrator;
    private boolean buttonOn;
    private ImageView ivButton;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         //Check for existing promotions
         new BnaShaverMachinePromotion(this); //used for promotions.
         // Android requires requestWindowFeature before setContentView.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
  		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 	
         
         //Set Content View
         setContentView(R.layout.main);
         
         //Set Vibrate
         vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); //vibration
         
         //Set Volume
         this.setVolumeControlStream(AudioManager.STREAM_MUSIC); //set volume controls
         
         //Set Buttons
         buttonOn = false;
         
         //Get the shaver image view.
	     ivButton = findViewById(R.id.shaver_image);
         //Make the imageview consume our touch actions.
	     ivButton.setOnTouchListener(buttonTouch); 
	     
	}
       
	private void beginBleep() {
		Log.d("Censor Bleep", "Entering beginBleep");
		buttonOn = true;
		ivButton.setImageResource(R.drawable.shaver_on); // change the icons.
		// A new player is made on each press because endBleep releases the previous one.
		mp = MediaPlayer.create(CensorBleepActivity.this, R.raw.shaver);
        mp.start();
        mp.setLooping(true);
        // The vibrator waits 0 ms, vibrates 20000 ms, pauses 0 ms, and repeat index 0 loops from
        // the start until cancel.
        long [] pattern = {0,20000,0};
        try {
        	vibrator.vibrate(pattern, 0);
        } catch (Exception e) {
        	//just do nothing.
        }
	}
	
	private void endBleep() {
		Log.d("Censor Bleep", "Entering endBleep");
		buttonOn = false;
		ivButton.setImageResource(R.drawable.shaver_blue); // change the icons.
		// After release this player must not be used again; the next press creates its own.
		mp.stop();
		mp.release();
		vibrator.cancel();
	}
	
	
	@Override
	protected void onDestroy() {
		// Stops sound and vibration if the activity closes while the image is still held.
		if (buttonOn) {
			endBleep(); //stop and release what a press left running.
		}
		super.onDestroy();
	}
	
	private View.OnTouchListener buttonTouch = new View.OnTouchListener() {
		   public boolean onTouch(View view, MotionEvent event) {
			   
			   Log.d("Censor Bleep", "Touch action detected: " + Integer.toString(event.getAction()));
			
			   switch (event.getAction()) {
		      case MotionEvent.ACTION_DOWN:
		    	  //if the shaver isn't running already, start it.
		    	  if (!buttonOn) {
		    		  beginBleep();
		    	  }
		    	  
		    	  	Log.d("Censor Bleep", "TouchDown");
					// Returning true on down makes the view send the later up or cancel events to
					// this listener.
					return true;
		      case MotionEvent.ACTION_CANCEL:
		      case MotionEvent.ACTION_UP:
		    	  //if the shaver is running, stop it (also when the touch is cancelled).
		    	  if (buttonOn) {
		    		  endBleep();
		    	  }		    	  
		    	  	Log.d("Censor Bleep", "TouchUp");
					return true;
		      }
			// Moves and other actions are not consumed.
			return false;
		   }
	};	
	
}  //end main activity
