/*
 * Runs once per construction to handle launch-time promotion. It reads app identity strings from
 * resources, picks store link formats for the platform code, posts install statistics in the
 * background, may prompt for a rating, and may check a server for an update link. All lasting
 * state lives in the "prefs" SharedPreferences file: run_count paces the rating prompt,
 * updateCount delays update checks, and stat_first_run marks whether this install was already
 * reported as new. The two AsyncTask classes read fields the constructor fills, so those fields
 * must be set before execute is called, and dialogs are built on the passed Context, so it must be
 * able to show windows, such as an Activity.
 */
package com.zalmevex.shaver.cutter.machine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BnaShaverMachinePromotion {
	
	private Context context;
	/**
	 * Launch counter loaded from and saved to prefs; the rating prompt fires when the loaded value
	 * is 3 or 5.
	 */
	private int run_count = 0;
	private String applicationName;
	private String applicationID;
	private String applicationVersion;
	private String packageName;
	/**
	 * Platform code from resources; the constructor may change "2" to "1", and it is sent with
	 * update checks.
	 */
	private String platform;
	private String androidVersion;
	private String deviceName;
	private String rateURL;
	private String shareURL;
	/**
	 * URL start for this platform's store links; checkForUpdate only offers reply lines that begin
	 * with it.
	 */
	private String featuredPrefix;
	/**
	 * "1" on the first launch with stats enabled, "0" after that; sent to the stats server as the
	 * "i" field.
	 */
	private String installCode;
	private int gPlayCode = 0;
	
	public BnaShaverMachinePromotion (Context myContext) {
		
		context = myContext;
		
		//Retrieve strings from resource file
	    applicationName = context.getString(R.string.app_name);
	    applicationID = context.getString(R.string.ape_market_id);
	    applicationVersion = context.getString(R.string.app_version);
	    packageName = context.getString(R.string.android_market_package);
	    platform = context.getString(R.string.current_platform);
	    androidVersion = android.os.Build.VERSION.RELEASE;
	    deviceName = Build.MODEL;
	    
	    // With an ID of "0" no prefs are read or written, no task runs, and the URL fields stay
	    // null.
	    if (applicationID.contentEquals("0")) { //An ID of "0" turns off stats, rating and update checks.
	    	//stop here.  do nothing.
	    	
	    } else {
	    
		    if (hasGooglePlayMarket()) {
		    	gPlayCode = 1;  //The phone has GooglePlay
		    }
		    
		    //now if this is supposed to be a google play app but it doesn't have google play, set platform = "1"
		    if (platform.contentEquals("2") && gPlayCode == 0) {
		    	// Falls back to the general-install URLs below when no handler from
		    	// com.android.vending was found.
		    	platform = "1";
		    }	    
		    
		    //Set up the required url's for general install without market.
		    if (platform.contentEquals("1")) { 
		        rateURL = "http://promo-stats.example/app.php?app=" + applicationID;
		        shareURL = "http://www.amazon.com/gp/mas/dl/android?p=com.zalmevex.shaver.cutter.machine" + applicationID;
		        featuredPrefix = "http://promo-stats.example/app.php?app=";
		    }
	     
		    //Set up required url's for Google Play install
		    if (platform.contentEquals("2")) { 
		    	rateURL = "market://details?id=" + packageName;
		        shareURL = "http://www.amazon.com/gp/mas/dl/android?p=com.zalmevex.shaver.cutter.machine" + packageName;
		        featuredPrefix = "market://details?id=";
		    }
		    
		    //Set up required url's for Amazon Store install
		    if (platform.contentEquals("3")) { 
		        rateURL = "amzn://apps/android?p=" + packageName;
		        shareURL = "http://www.amazon.com/gp/mas/dl/android?p=com.zalmevex.shaver.cutter.machine" + packageName;
		        featuredPrefix = "amzn://apps/android?p=";
		    }	  
		    
			// Same file and mode as resetRunCount, so both read and write the same run_count.
			SharedPreferences app_preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			
			 //Get updateCount from Preferences
			int checkForUpdatesCount = app_preferences.getInt("updateCount", 0);
		    		    
		    // Load run_count from user preferences
		    run_count = app_preferences.getInt("run_count", 0);
		    
		    //check for first run
		    if (app_preferences.getString("stat_first_run", "0").contentEquals("0")) {
		    	
		    	//This is a first run.  Set install code for statistics.
		    	SharedPreferences.Editor editor = app_preferences.edit();
                // The flag is saved before the upload runs, so a launch is reported as new only
                // once, even if that upload fails.
                editor.putString("stat_first_run", "1");
                editor.commit(); 
		    	installCode = "1";
		    	
		    }  // end if first run
		    else {
		    	installCode = "0";
		    }
		    
		    //Upload app stats.
		    (new uploadStats()).execute();
		    
		    //Check for rate feature.
		    if (run_count==3 || run_count==5) { //if true, perform rate function.	    	
		        ping_for_rate();
		        // Example: a launch that loads 3 sets 6, the increment below saves 7, and later
		        // launches never match 3 or 5 again unless resetRunCount writes -2.
		        run_count=6;  //See notes within resetRunCount() method.
		        
		    } //end rating
		    
		    //Check for updates once more than five runs have been counted.
		    if (checkForUpdatesCount > 5) { 
		    	(new checkForUpdate()).execute();
		    	
		    }  //end check for updates 
		    
		    checkForUpdatesCount++;
		    run_count++;
	
			// The dialog does not block, so this save happens before the user answers; a later
			// decline overwrites run_count with -2.
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putInt("run_count", run_count);
			editor.putInt("updateCount", checkForUpdatesCount) ; //Increment checkForUpdates count
			editor.commit();		
		
	    } //end ID check
	}  //End of constructor
	
	    public String getPlatform() {
          return platform;
        }
	    
	    public String getRateURL() {
          return rateURL;
        }	    

	    public String getShareURL() {
          return shareURL;
        }
	    
	    public String getFeaturePrefix() {
         return featuredPrefix;
        }
	  
	    //---------------------------------- Rate App ------------------------------------------------//
	    private void ping_for_rate() {
		    	
		    	//define builder dialog
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	builder.setTitle("Please Rate " + applicationName);
		        builder.setCancelable(true);
	
		        builder.setPositiveButton("Sure thing!", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {	
		        		Intent rateApp = new Intent(Intent.ACTION_VIEW);
		        	    rateApp.setData(Uri.parse(rateURL));        	    
		        	    // Opens whichever rateURL the constructor chose for the platform code.
		        	    context.startActivity(rateApp);
		                
		            }
		        });	 //end positive button
		        
		        builder.setNegativeButton("No way, loser!", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int id) {
		                resetRunCount();
		            }
		        });	 //end negative button
		        
		        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	public void onCancel(DialogInterface dialog) {
		                // Cancelable is true, so the back key also counts as a decline and resets
		                // the counter.
		                resetRunCount();

		        	}
		        });	 //end cancel button
		        
		    	builder.setMessage("Hi!  Thanks for using " + applicationName + 
		    						".  Would you please rate/comment it in the Market for me?  I'd love you forever."
		    						+ "  Also, I update frequently, so leave suggestions in the market on how to improve"
		    						+ " the app.  Thanks!");

		    	AlertDialog alert = builder.create();
		    	alert.show();
		        
	    }	    
	    
	    /**
	     * Trace from -2: the next launches load -2, -1, 0, 1 and 2, and the sixth launch after the
	     * decline loads 3 and prompts again. Only the saved value matters, since the constructor
	     * has already saved its own count by the time a button is pressed.
	     */
	    final void resetRunCount() {
	    	//if user clicked no way loser or cancel... 
	    	//set run count to -2 so the rating prompt
	    	//comes back a few launches later.
	        run_count = -2;	
			SharedPreferences app_preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putInt("run_count", run_count);
			editor.commit();
	    }
	    
	    //--------------------------------------------------------------------------//
	    //---------------------------------- Misc. Functions ------------------------------------------------//
	    public boolean hasGooglePlayMarket() {
	        boolean result = false;

	        List<ResolveInfo> handlers = getMarketHandlers();

	        for (ResolveInfo r : handlers) {
	            // A substring match, so any handler whose package name contains that string
	            // counts.
	            if (r.activityInfo.packageName.indexOf("com.android.vending") != -1) {
	                result = true;
	                break;
	            }
	        }

	        return result;
	    }

	    public List<ResolveInfo> getMarketHandlers() {           

	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse("market://search?q=foo"));

	        // Lists every installed activity that can open this market: URI; an empty list makes
	        // hasGooglePlayMarket return false.
	        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);

	        return activities;

	    }
	    
	    //-------------------------------------------------------------------------------//
	    //---------------------------------- Tasks ------------------------------------------------//
	    private class checkForUpdate extends AsyncTask <String, Void, String>{

			@Override
			protected String doInBackground(String... params) {
				URL updateURL;
				String update;
				try {
					// Sends the ID, version and platform code; the server's first reply line is
					// the result.
					updateURL = new URL("http://promo-stats.example/app_resources/new_check_for_updates.php?a="+ applicationID + "&v=" + applicationVersion + "&p=" + platform);
					URLConnection ucon = updateURL.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
					// readLine gives null for an empty body, which onPostExecute checks before
					// anything else.
					update = in.readLine();
					in.close();

				} catch (Exception e) {
					// Any failure to connect or read becomes "fail", which onPostExecute ignores.
					update = "fail";
				}
				return update;
			}
			
			@Override
		    protected void onPostExecute(final String result) {
        		if (result != null) {
        			if (!result.contentEquals("fail") && !result.contentEquals("current") ) {
        				if (result.trim().length() >= 1 && result.startsWith(featuredPrefix)) { //only this platform's store links
        		
	        		        AlertDialog.Builder updateDialog = new AlertDialog.Builder(context);
	        		        updateDialog.setTitle("Update Available");
	        		        updateDialog.setCancelable(true);
	        				updateDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
	        		        	public void onClick(DialogInterface dialog, int id) {	
	        		        		// The reply line itself becomes the link that is opened.
	        		        		Intent goToMarket = new Intent(Intent.ACTION_VIEW,Uri.parse(result));
	        		        	    context.startActivity(goToMarket);
	        		        	
	        		        	}
	        		        });	 //end positive button
	        		        
	        		        // Declining or cancelling only closes the dialog; updateCount keeps
	        		        // rising, so the check and dialog repeat on the next launch.
	        		        updateDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
	        		        	public void onClick(DialogInterface dialog, int id) {
	        		        		
	        		        	}
	        		        });	 //end negative button
	        		        
	        		        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		        	public void onCancel(DialogInterface dialog) {
	
	        		        	}
	        		        });	 //end cancel button
	        		        
	        		    	updateDialog.setMessage("There is an update available for this app!  Download?");
	        		    	AlertDialog updateAlert = updateDialog.create();
	        		    	updateAlert.show();
	        		    	
        				}
        			}
        		}
		    }
	    }

	    private class uploadStats extends AsyncTask <String, Void, String> {

			@Override
			protected String doInBackground(String... params) {			
				 // A new client for each upload, shut down below after the try, so it is released
				 // whether the post succeeds or fails.
				 HttpClient httpclient = new DefaultHttpClient();
				 HttpPost httppost = new HttpPost("http://promo-stats.example/app_resources/log_market_stat.php");
				 
				 try {
					 
					    // Add your data
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    // "os" is always "1", apart from the platform field.
					    nameValuePairs.add(new BasicNameValuePair("os", "1"));
					    nameValuePairs.add(new BasicNameValuePair("osv", androidVersion));
					    nameValuePairs.add(new BasicNameValuePair("d", deviceName));
					    nameValuePairs.add(new BasicNameValuePair("a", applicationID));
					    nameValuePairs.add(new BasicNameValuePair("av", applicationVersion));
					    nameValuePairs.add(new BasicNameValuePair("i", installCode));
					    
					    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	

					    // Execute HTTP Post Request
					    httpclient.execute(httppost);
					    
				} catch (Exception e) {
						//ignore upload failures.
				}
				httpclient.getConnectionManager().shutdown();
				
				// The result is unused; onPostExecute does nothing.
				return "";
			}			
			
			@Override
		    protected void onPostExecute(final String result) {

			}  //end result
		}  //end statTask		
}
