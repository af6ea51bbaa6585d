/*
 * Builds the JSON body of an ad bid request and keeps a per-zone session depth. serverRequest
 * gathers device, screen, locale, time-zone, location and caller-supplied pairs into one map. It
 * serializes that map as a JSON object and wraps it in an HttpPost aimed at the live or test host.
 * setAppInfoPairs must be called before serverRequest, because the request appends sd, lat and lon
 * entries to that same list. Session depth lives in private SharedPreferences:
 * getSessionDepthCount reads it for the request, and increaseSessionDepthCount advances it when an
 * ad is shown.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdManager {
	
	
	/**
	 * With this flag false, HOSTNAME resolves to MNG_HOSTNAME, and only devMode switches requests
	 * to the test host.
	 */
	private static final boolean INTERNAL_TESTING = false;
	
	
	
	

	private static String MNG_HOSTNAME = "ads.sdkhost.example";
	private static final String MNG_TEST_HOSTNAME = "ads-test.sdkhost.example";
	private static final String HOSTNAME = (INTERNAL_TESTING) ? MNG_TEST_HOSTNAME : MNG_HOSTNAME;
	/**
	 * SharedPreferences file holding one "<unix time>,<depth>" string per zone id.
	 */
	private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";
    
	private static String MNG_AD_PATH = (INTERNAL_TESTING) ? "2/bid" : "2/bid";

	/**
	 * Sent as "sdkv" in every request body.
	 */
	private static String MNG_SDK_VERSION = "1.1.1";
	
	private Context context;
	
	 
	private boolean testMode;
	
	private boolean devMode;

	
	/**
	 * Reset to 0.0 on each request and then filled from the newest last-known fix; 0.0 means no
	 * usable fix.
	 */
	public double locLongitude;
	public double locLatitude;
	
	
	/**
	 * Sent as "instl", 1 when true and 0 when false; the constructor sets it to true.
	 */
	private boolean isInterstitial;

	
	/**
	 * Caller-owned list that serverRequest appends to, so its entries build up across requests
	 * that share the same list.
	 */
	private LinkedList <BasicNameValuePair> appInfoPairs;
	
	

	/**
	 * Comma-separated keywords; the empty default still produces a "keywords" entry with an empty
	 * value.
	 */
	private String keywords = "";
	
	

	
	/**
	 * The context must be an Activity, because the size query casts it to read the content view.
	 */
	public AdManager(Context context){
		this.context = context;
		
		 
		
		this.isInterstitial = true;
		
	}

	
	
	
	/**
	 * Later puts overwrite earlier ones with the same name, so precedence runs size, device,
	 * app-info (including the sd, lat and lon just appended), then tz and keywords. Hashtable
	 * rejects null keys and values, so every pair value must be non-null or put throws
	 * NullPointerException.
	 */
	public HttpPost serverRequest(String zoneId){
		HttpPost httpPost;
		
		String urlString = (INTERNAL_TESTING) ? String.format("http://%s/%s", MNG_TEST_HOSTNAME,MNG_AD_PATH) : String.format("http://%s/%s", HOSTNAME,MNG_AD_PATH);
		
		
		Map<String, String> map = new Hashtable<String, String>();

        // Android ID
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null or empty; in that case "dpid" is left out. Otherwise it is sent
		// with an "and:" prefix.
		if(android_id != null && android_id.length() > 0) {
			map.put("dpid", "and:"+android_id);
		}
		
		
		// The zone id is percent-encoded with Uri.encode before it goes into the JSON body.
		map.put("zid", Uri.encode(zoneId));
		
		
		map.put("sdkv", MNG_SDK_VERSION);
		
		  

		
		
		
		
		
		map.put("make", android.os.Build.MANUFACTURER);
		
	    
	    map.put("model", android.os.Build.MODEL);
		
		
		

		
		LinkedList <BasicNameValuePair> sizePairs = this.queryStringComponentCurrentSize();
		
		

		   

				LinkedList <BasicNameValuePair> systemPairs = this.queryStringComponentDeviceInformation();
				for (BasicNameValuePair pair : sizePairs) {
					map.put(pair.getName(), pair.getValue());
				}
				
				for (BasicNameValuePair pair : systemPairs) {
					map.put(pair.getName(), pair.getValue());
				}
		
				// Must run before the app-info loop below, because it appends lat and lon to
				// appInfoPairs.
				this.setLastKnownLocation();
			

				
				// Sends the stored depth without changing it; the count only advances when an ad
				// is actually shown.
				this.appInfoPairs.add(new BasicNameValuePair("sd", Integer.toString(this.getSessionDepthCount(zoneId))));
						
						
				
				for (BasicNameValuePair pair : appInfoPairs) {
					map.put(pair.getName(), pair.getValue());
				}
				
				      

				
				
				

					
				if(this.isTestMode()) {
					map.put("test", "1");
				}
				
				// The URL built earlier is replaced here: dev mode targets the test host, and
				// otherwise the live host is used.
				if(this.isDevMode()) {
					urlString = (INTERNAL_TESTING) ? String.format("http://%s/%s", MNG_TEST_HOSTNAME,MNG_AD_PATH) : String.format("http://%s/%s", MNG_TEST_HOSTNAME,MNG_AD_PATH);
				}else {
					urlString = (INTERNAL_TESTING) ? String.format("http://%s/%s", MNG_TEST_HOSTNAME,MNG_AD_PATH) : String.format("http://%s/%s", MNG_HOSTNAME,MNG_AD_PATH);
				}
				
				
				
				
				
				
				
				
				BasicNameValuePair tzStringPair = queryStringComponentTimeZone();
				 
				map.put(tzStringPair.getName(), tzStringPair.getValue());
				
				           
				 
				
				
				 
				 BasicNameValuePair keywordString = queryStringComponentKeywords();				
				 
				 if(keywordString != null)
					map.put(keywordString.getName(),keywordString.getValue());
				
				                       
				                        
				                        
				                        
				 
					// The body is the whole map as one JSON object, for example
					// {"zid":"...","sdkv":"1.1.1","os":"Android",...}.
					httpPost = new HttpPost(
							urlString);
					try {
						httpPost.setEntity(new StringEntity(new JSONObject(map).toString()));
					} catch (UnsupportedEncodingException e) {

					}
					
					

		    
		    
		
		

		
	
		
		return httpPost;
	}
	

	
	

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize() {
		// Measured sizes are in pixels and stay 0 until the content view has been laid out.
		float width = ((Activity) context).findViewById(android.R.id.content).getMeasuredWidth();
		float height = ((Activity) context).findViewById(android.R.id.content).getMeasuredHeight();
		

		
		 
		
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		 
		
		// Converts pixels to density-independent units: 1080 px at density 3.0 becomes 360.0.
		width = width / dm.density;
		height = height / dm.density;
		 
		
		LinkedList<BasicNameValuePair> sizePairs = new LinkedList<BasicNameValuePair>();
		sizePairs.add(new BasicNameValuePair("width", Float.toString(width)));
		sizePairs.add(new BasicNameValuePair("height", Float.toString(height)));
		
		return sizePairs;
	}
	
	
	private BasicNameValuePair queryStringComponentKeywords() {

		// split drops trailing empty parts and join recombines the rest, so "a,,b," is sent as
		// "a,,b". The empty default yields one empty element.
		String[] res = this.keywords.split(",");
		
		if (res.length < 1) return null;
		
		
		return new BasicNameValuePair("keywords", TextUtils.join(",", res));
	}
	    
	 private BasicNameValuePair queryStringComponentTimeZone() {
		  // Pattern "Z" formats the default zone's current offset as an RFC 822 string such as
		  // "+0200" or "-0500".
		  SimpleDateFormat simpleDateformat = new SimpleDateFormat("Z", Locale.US);
		  String dateStr = simpleDateformat.format(new Date());
		 
		  
		  return new BasicNameValuePair("tz", dateStr);	 
	 }
	
	// UTILS
	
	private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {

	
		// osv is the numeric API level, for example "19", not the release name.
		LinkedList<BasicNameValuePair> systemPairs = new LinkedList<BasicNameValuePair>();

		systemPairs.add(new BasicNameValuePair("os", "Android"));
		systemPairs.add(new BasicNameValuePair("osv", Integer.toString(android.os.Build.VERSION.SDK_INT)));
		systemPairs.add(new BasicNameValuePair("instl", Integer.toString((isInterstitial) ? 1 : 0)));
		
		
		// Two-letter language of the default locale, for example "en".
		String languageCode = Locale.getDefault().getLanguage();
		systemPairs.add(new BasicNameValuePair("lang", languageCode));

		

		return systemPairs;
	}

	
	  public boolean isTestMode() {
	        return testMode;
	    }
	  
	  public boolean isDevMode() {
	        return devMode;
	    }

	    public void setTestMode(boolean testMode) {
	        this.testMode = testMode;
	    }
	    
	    public void setDevMode(boolean devMode) {
	        this.devMode = devMode;
	    }
	
	public void setAppInfoPairs(LinkedList<BasicNameValuePair> appPairs){		
	this.appInfoPairs = appPairs;
	    }
	    
	public void setKeywords(String keyword){		
		this.keywords = keyword;
		   }
	
	
	
	 public void setInterstitialView(boolean isInterView) {
	        this.isInterstitial = isInterView;
	    }
	 
	 

	    
	    
		// Stored per zone as "<unix time>,<depth>"; the depth restarts at 1 after SD_RESET_SECS without an ad
		public int increaseSessionDepthCount(String zoneID) {
			
			
			// Example: a stored "1000,3" read at time 1500 is 500 s old, so the depth becomes 4
			// and "1500,4" is written. Read at 2300 instead, it is 1300 s old, so the depth resets
			// to 1. Missing entries, or entries not split into exactly two parts, also start at 1.
			int sdInt = 1;
			long unixTimeNow = System.currentTimeMillis() / 1000L;
			int SD_RESET_SECS = 1200;
			
			 SharedPreferences sdData = context.getSharedPreferences(
						PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);

				SharedPreferences.Editor sdEditor = sdData.edit();
				
				
				String sdDatas = sdData.getString(zoneID, "");
				
				
				
				if(sdDatas.length() > 0){
					
					String[] res = sdDatas.split(",");
					
					
					
					if(res.length == 2){
						
						
						// The stored time is parsed as an int; a non-numeric part throws
						// NumberFormatException.
						int stored_unixTime = Integer.parseInt(res[0]);
						int c_sd = Integer.parseInt(res[1]);
						
						if((unixTimeNow - stored_unixTime) < SD_RESET_SECS){
							sdInt = c_sd + 1;
						}else{
							sdInt = 1;
						}
						
					}
					
				}
				
				
			sdEditor.putString(zoneID, String.valueOf(unixTimeNow) + "," + String.valueOf(sdInt));
				// commit writes synchronously, so a request built right after the ad is shown sees
				// the new value.
				sdEditor.commit();
			
			
			
			  return sdInt;
		}
		
		
		/**
		 * Reads without writing, using the same 1200 s window. "1000,3" gives 3 at time 1500 and 1
		 * at time 2300; a missing entry gives 1.
		 */
		private int getSessionDepthCount(String zoneID) {
			
			
			int sdInt = 1;

			
			 SharedPreferences sdData = context.getSharedPreferences(
						PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);

			
				String sdDatas = sdData.getString(zoneID, "");
				
				
				
				if(sdDatas.length() > 0){
					
					String[] res = sdDatas.split(",");
					
					
					
					if(res.length == 2){
						
						
						
						int c_sd = Integer.parseInt(res[1]);
						if((System.currentTimeMillis() / 1000L - Integer.parseInt(res[0])) < 1200)
						sdInt = c_sd;
						
					}
					
				}
				
				
			
		
			
			  return sdInt;
		}

		
		/**
		 * Reads the last known fix from the GPS and network providers and keeps the newer one. A
		 * provider that throws is logged and treated as having no fix.
		 */
		private void setLastKnownLocation () { 
			
	    
	    Location newerLocation = null; 
	    Location gpsLocation = null;
	    Location networkLocation = null; 
	    LocationManager mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

	    // Cleared first so that a fix from an earlier request is never reported again.
	    this.locLatitude = 0.0;
		this.locLongitude = 0.0; 
		
		try {
			
			gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
			
		} catch(SecurityException e) {
			Log.d("ApSDK", "Failed to retrieve GPS location: access appears to be disabled." );
		} catch(IllegalArgumentException e) {
			Log.d("ApSDK", "Failed to retrieve GPS location: device has no GPS provider.");
		}
		
		try {
			
			networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
		} catch(SecurityException e) {
			Log.d("ApSDK", "Failed to retrieve network location: access appears to be disabled.");
		} catch(IllegalArgumentException e) {
			Log.d("ApSDK", "Failed to retrieve network location: device has no network provider.");
		}
		
			
		if( gpsLocation != null && networkLocation != null ) { 
            // When both providers have a fix, the later fix time wins; equal times choose the
            // network fix.
            if( gpsLocation.getTime() > networkLocation.getTime() ) 
                newerLocation= gpsLocation; 
            else 
                newerLocation = networkLocation; 
		} else if ( gpsLocation != null ) {
			newerLocation = gpsLocation;
		} else if (networkLocation != null) {
			newerLocation = networkLocation;
		}

        if (newerLocation != null) {
        	this.locLongitude=  newerLocation.getLongitude();
    		this.locLatitude=  newerLocation.getLatitude();
    		
    		// Pairs are added only when both coordinates are non-zero, so a fix at latitude 48.1,
    		// longitude 0.0 is not sent.
    		if (this.locLatitude != 0.0 && this.locLongitude != 0.0) {
    		 
    		this.appInfoPairs.add(new BasicNameValuePair("lat", Double.toString(this.locLatitude)));
    		this.appInfoPairs.add(new BasicNameValuePair("lon", Double.toString(this.locLongitude)));
    		}
        }

    }
	
	
}
