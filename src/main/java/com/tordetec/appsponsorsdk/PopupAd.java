/*
 * Loads and shows a full-screen HTML ad for one zone. load and presentAd move an AdState machine
 * from created to loading. A RoboSpice request then builds the body with AdManager, posts it over
 * HttpURLConnection in the background and caches the raw JSON response. showAd parses that
 * response, may force the host Activity's orientation, wraps the HTML, starts PopupAdActivity and
 * advances the zone's session depth. The SpiceManager, listener and scheduler are static, so every
 * instance shares them.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAd {
	
    
    
	
	/**
	 * Created goes to Loading on load, Loading to Loaded on success, and Loaded to Displayed when
	 * showAd has HTML; a failed request returns the state to Created.
	 */
	private enum AdState {
		MNGAdStateCreated,
		MNGAdStateLoading,
		MNGAdStateLoaded,	
		MNGAdStateDisplayed
	}
	
	
	  
	    private AdState state = AdState.MNGAdStateCreated;
    public interface PopupAdListener {
    		void willAppear();
    		void didFailToLoad(Exception e);
    		void willDisappear();
    }
    
    private Context context;
    /**
     * Created and started once by the first constructor, using the application context.
     */
    private static SpiceManager spiceManager;
    /**
     * Set when presentAd is called before the response arrives, so the success callback shows the
     * ad at once.
     */
    private boolean autoDisplay = false;
    /**
     * Holds the Configuration orientation from makeRequest, or an ActivityInfo constant when
     * showAd forces a rotation; it is sent as the "orientation" extra.
     */
    private int parentOrientation = 0;
    private int parentRotation=0;
    /**
     * Created only inside the background request; showAd uses it for session depth, so a request
     * must have run first.
     */
    private AdManager manager;
    private String cachedResponse;
    private String zoneId;
    
    /**
     * Request code for startActivityForResult, so the host's onActivityResult can recognise the ad
     * closing.
     */
    public final static int AD_WILL_DISAPPEAR_CODE = 15453373;

    /**
     * Targeting pairs from the setters plus "orient"; handed to AdManager by reference, which
     * appends sd, lat and lon to it.
     */
    private LinkedList<BasicNameValuePair> appInfoPairs;
    private String keywords;
    private boolean isTestMode = false;
	private boolean isDevMode = false;

    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 200;

    /**
     * Static and public, so the listener set last serves every instance.
     */
    public static PopupAdListener popupAdListener;
    /**
     * One background thread runs the delayed orientation unlocks.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public PopupAd(final Context c, final String zone) {
        this.context = c;
        this.zoneId = zone;
        this.appInfoPairs = new LinkedList<BasicNameValuePair>();
        this.keywords = "";
        if(spiceManager == null) {
          spiceManager = new SpiceManager(UncachedSpiceService.class);
          spiceManager.start(this.context.getApplicationContext());
        }
    }

	
	/**
	 * The state is set before the request starts, so a presentAd call during the network wait sees
	 * Loading.
	 */
	public void load() {
        this.state = AdState.MNGAdStateLoading;
        makeRequest();
	}
	
	
	public void presentAd() {
		
		
	    
		// Created flags auto-display and starts a load. Loading only flags it, so the success
		// callback shows the ad. Loaded and Displayed show the cached response again without a new
		// request.
		switch (this.state) {
		 case MNGAdStateCreated:
			 this.autoDisplay = true;
	          load();
			break;
		case MNGAdStateLoading:
			this.autoDisplay = true;
		    break;
		case MNGAdStateLoaded:
			showAd();
			break;
		case MNGAdStateDisplayed:
			showAd();
			break;
		default:
		
		}
		
		
	
	}
	
    public void testMode(boolean b) {
        this.isTestMode = b;
    }
    
    public void devMode(boolean b) {
        this.isDevMode = b;
    }
	
	/**
	 * The context must be an Activity. Each call appends another "orient" pair, and the request
	 * map keeps the last one.
	 */
	private void makeRequest() {
		Activity activity = (Activity) this.context;
	    parentOrientation = activity.getResources().getConfiguration().orientation;
	  
	    if (parentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	
	        appInfoPairs.add(new BasicNameValuePair("orient", "l"));
	        
	    } else {
	    
	    	
	        appInfoPairs.add(new BasicNameValuePair("orient", "p"));
	    }
	
	    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // A Surface rotation constant, forwarded unchanged to the ad activity.
	    parentRotation = display.getRotation();
	
	
	    // RoboSpice runs loadDataFromNetwork on its service thread, off the UI thread.
	    SpiceRequest<String> request = new SpiceRequest<String>(String.class) {
	
	        @Override
	        public String loadDataFromNetwork() throws Exception {
	
	          
	            // A fresh AdManager is created for each request, sharing this instance's
	            // appInfoPairs list.
	            manager = new AdManager(context);
	            manager.setTestMode(isTestMode);
		    manager.setDevMode(isDevMode);
	            manager.setAppInfoPairs(appInfoPairs);
	            manager.setKeywords(keywords);
	
	            manager.setInterstitialView(true);
	           HttpPost thePost = manager.serverRequest(zoneId);
	            
	           // Below API 8 (Froyo), HTTP keep-alive is switched off for the whole process.
	           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		    		System.setProperty("http.keepAlive", "false");
		    	}
		    	
		    		HttpURLConnection con =
		    	  (HttpURLConnection) (thePost.getURI().toURL()).openConnection();
		    try {
		    con.setDoOutput(true);
		    
		    // Writes the JSON body and then reads the whole response as one string; the finally
		    // block disconnects even when reading fails.
		    thePost.getEntity().writeTo(con.getOutputStream());

		    // Also copies the same request body to standard output.
		    thePost.getEntity().writeTo(System.out);
		            
	           return IOUtils.toString(con.getInputStream());
		    } finally {
	           con.disconnect();
		    }
	        }
	    };

	    RequestListener<String> requestListener = new RequestListener<String>() {

		        public void onRequestFailure(SpiceException spiceException) {
			          // Resetting to Created makes the next presentAd start a new load.
			          state = AdState.MNGAdStateCreated;
			          if (popupAdListener != null) {
			              popupAdListener.didFailToLoad(spiceException);
			          }

		        }
	
	        @Override
	        public void onRequestSuccess(String result) {
	        	cachedResponse = result;
	        	// The response is cached before showAd reads it.
	        	state = AdState.MNGAdStateLoaded;
	           if (autoDisplay) showAd();
	        }
	    };
	    spiceManager.execute(request, requestListener);
	}

	private void showAd(){
        String html = "";
        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;
        // Decides whether an orientation unlock is scheduled after launch.
        Boolean forceRotate = false;
        String defaultOrientation = "both";
        int currentOrientation;

        try {
        	Activity activity = (Activity) this.context;
            JSONObject jsonObject = new JSONObject(cachedResponse);
            html = jsonObject.optString("html", "");
            width = jsonObject.optInt("width", DEFAULT_WIDTH);
            height = jsonObject.optInt("height", DEFAULT_HEIGHT);
            defaultOrientation = jsonObject.optString("orientation", "both");
            currentOrientation = activity.getResources().getConfiguration().orientation;
            // For example, "landscape" while the device is in portrait locks the activity to
            // landscape. "both" or any other value leaves the orientation alone.
            if(defaultOrientation.equals("landscape") && currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                forceRotate = true;
                parentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else if(defaultOrientation.equals("portrait") && currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                forceRotate = true;
                parentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (JSONException e) {
           // html stays empty, so execution also reaches the empty-content branch below.
           if (popupAdListener != null) popupAdListener.didFailToLoad(e);
        }

        if (html.length() > 0) {
        	
        	
        	
        	this.state = AdState.MNGAdStateDisplayed;
            // A fragment is wrapped in a page with zero margins, a fixed-scale viewport and no tap
            // highlight. Text already containing "<html>" passes unchanged.
            if (!html.contains("<html>")) {
                html = new StringBuilder()
                        .append("<html><head>")
                        .append("<style type=\"text/css\">* {-webkit-tap-highlight-color: transparent;}</style>")
                        .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />")
                        .append("</head><body style=\"margin:0px;\">")
                        .append(html).append("</body></html>").toString();
            }

            Intent intent = new Intent(context, PopupAdActivity.class);
            intent.putExtra("html", html);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            intent.putExtra("orientation",parentOrientation);
            intent.putExtra("rotation", parentRotation);
            intent.putExtra("force_rotate", forceRotate);
            
            if (popupAdListener != null) popupAdListener.willAppear();
            
            // The depth advances at display time, so the next request reports the new value.
            manager.increaseSessionDepthCount(zoneId);
            
            if(this.context instanceof Activity) {
            	Activity activity = (Activity) this.context;
		          // Fade transitions replace the default activity animation.
		          activity.startActivityForResult(intent, AD_WILL_DISAPPEAR_CODE);
		          activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		      
			} else {
				context.startActivity(intent);
			}
            
            if(forceRotate) {
                // Release the forced orientation once the ad has been shown
                final Runnable r = new Runnable() {
                    public void run() {
                        unlockOrientation();
                    }
                };
                // Six seconds after launch, the worker thread calls unlockOrientation.
                worker.schedule(r, 6L, TimeUnit.SECONDS);
            }
        } else {
           if (popupAdListener != null) popupAdListener.didFailToLoad(new Exception("HTML Content Empty. Can not display Ad."));
        }
	}
	
	public PopupAdListener getPopupAdListener() {
		return popupAdListener;
	}
	
	public void setPopupAdListener(PopupAdListener listener) {
		popupAdListener = listener;
	}
	
	private void unlockOrientation() {
		Activity activity = (Activity) this.context;
        // SCREEN_ORIENTATION_USER hands rotation back to the user's preference.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    
    /**
     * Each location or demographic setter appends one pair, which is sent with the next load.
     * Repeated calls add duplicates, and the last value wins in the request map. A null value
     * makes the Hashtable put throw.
     */
    public void setCountry(String country) {
        this.appInfoPairs.add(new BasicNameValuePair("country", country));
    }

    public void setRegion(String region) {
        this.appInfoPairs.add(new BasicNameValuePair("region", region));
    }

    public void setMetro(String metro) {
        this.appInfoPairs.add(new BasicNameValuePair("metro", metro));
    }

    public void setCity(String city) {
        this.appInfoPairs.add(new BasicNameValuePair("city", city));
    }

    public void setZip(String zip) {
        this.appInfoPairs.add(new BasicNameValuePair("zip", zip));
    }

    public void setGender(String gender) {
        this.appInfoPairs.add(new BasicNameValuePair("gender", gender));
    }

    public void setYob(String yob) {
        this.appInfoPairs.add(new BasicNameValuePair("yob", yob));
    }

    public void setUCountry(String country) {
        this.appInfoPairs.add(new BasicNameValuePair("u_country", country));
    }

    public void setUCity(String city) {
        this.appInfoPairs.add(new BasicNameValuePair("u_city", city));
    }

    public void setUZip(String zip) {
        this.appInfoPairs.add(new BasicNameValuePair("u_zip", zip));
    }


    /**
     * Comma-separated keywords, handed to AdManager when the next request runs.
     */
    public void setKeywords(String key) {

        this.keywords = key;

    }
}
