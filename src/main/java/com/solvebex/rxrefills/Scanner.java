/*
 * Hosts the store's mobile web page in a WebView and links it to native features: barcode
 * scanning, camera capture, option menus, toasts and analytics. The page calls methods on an
 * object exposed as "RXAndroid". Methods that touch views post their work to mHandler so it runs
 * on the UI thread. A scan, started from the page or the scan button, goes through
 * IntentIntegrator, and onActivityResult hands the scanned text to the page's ANDROIDSetUPC
 * function. For menus, the page passes options and a callback name, and the tapped option is sent
 * back to that callback through a javascript: URL.
 */
package com.solvebex.rxrefills;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

@SuppressLint("JavascriptInterface")
public class Scanner extends Activity {
	
	/**
	 * Written by showAlertMenu. Only AlertOptions is read back, as the dialog's items.
	 */
	private String AlertTitle;
	private String AlertMsg;
	private String AlertBtnStr;
	private String AlertCallbackFunc;
	private String[] AlertOptions;
	
	/**
	 * Created when the activity is constructed on the main thread, so its posts run on the UI
	 * thread where view changes are allowed.
	 */
	private Handler mHandler = new Handler();
	private static final int CAMERA_PIC_REQUEST = 1; 
	private static final int UPLOAD_REQUEST = 2; 
	private String androidId = "";
	private Uri outputFileUri;
	/**
	 * Read only by GetFileName, where it becomes the user part of picture names.
	 */
	private int mUserID = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is shown as a one-button dialog carrying its message instead
		// of crashing the activity.
		try {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.main);
			mActivity = this;
			
			androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
			
	        mWebView = (WebView) findViewById(R.id.wvDSI);
	        // Page scripts reach the interface methods as RXAndroid.methodName(...).
	        mWebView.addJavascriptInterface(new NLJavaScriptInterface(this), "RXAndroid");
			WebSettings s = mWebView.getSettings();
	        s.setJavaScriptEnabled(true);
	        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
	        mWebView.loadUrl("https://store.pharmacy.example/mobile/rx/app/android/");	       
	        mWebView.setWebViewClient(new HelloWebViewClient());
	        mWebView.setWebChromeClient(new WebChromeClient());
	        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	        
	        Button btnScan = (Button)findViewById(R.id.btnScan);
	        btnScan.setOnClickListener(mScan);
	        findViewById(R.id.btnPicture).setOnClickListener(mPicture);
	                
	        // Queued analytics hits are sent in batches every 30 seconds.
	        GAServiceManager.getInstance().setDispatchPeriod(30);
	        
	        mWebView.requestFocus(View.FOCUS_DOWN);
	
		} catch (Exception ex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(ex.getMessage())
			       .setCancelable(false)
			       .setNegativeButton("Close", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_rx_refills, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	public View.OnClickListener mPicture = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The photo is written to a new file in the external storage root, and its Uri is kept
			// in outputFileUri.
			String picFileName = GetFileName();
			File picFile = new File(Environment.getExternalStorageDirectory(), picFileName);
	    	outputFileUri = Uri.fromFile(picFile);
	    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	    	cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
	        // start the image capture Intent
	        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);			
		}
	};
	
	public View.OnClickListener mScan = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			IntentIntegrator.initiateScan(mActivity);
		}
	};
	
	Activity mActivity;
	WebView mWebView;
	NLJavaScriptInterface RXAndroid; 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for request codes other than the scanner's, such as
		// CAMERA_PIC_REQUEST, so those results are ignored here. A cancelled scan gives null
		// contents and sends nothing.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	   if (scanResult != null) {
		  String upc = scanResult.getContents();
		  
		  if(upc != null) { 	        	  
			  // pass the scanned text as a quoted JS string literal
			  mWebView.loadUrl("javascript:ANDROIDSetUPC("+ JSONObject.quote(upc) +");"); 
		  }
	   }
	}	
	
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String myURLDomain = "https://store.pharmacy.example"; 
			String myFilePath = "file:///android_asset/";
			
		    // Store pages (myURLDomain's scheme and host) and bundled assets stay in the WebView;
		    // any other URL goes to an external ACTION_VIEW handler. Returning true in both
		    // branches means this method always decides.
		    Uri myURI = Uri.parse(url);
		    // The check compares scheme plus host only. An https store link with any path stays in
		    // the WebView, while an http link to the same host fails the match and opens
		    // externally.
		    if (myURLDomain.equals(myURI.getScheme() + "://" + myURI.getHost()) || url.startsWith(myFilePath)) {
		    	view.loadUrl(url);    
		    } else {
		       Intent i = new Intent(Intent.ACTION_VIEW);
		     i.setData(Uri.parse(url));
		     startActivity(i);
		    }
		    return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			    // Cancelling on every certificate error stops that page load rather than showing
			    // it.
			    handler.cancel() ;
			}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key steps back in the page while it has history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	        mWebView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	public class NLJavaScriptInterface {
	    /**
	     * These fields shadow the activity's fields of the same names, so alertMenu writes to this
	     * object's copies.
	     */
	    String AlertBtnStr;
	    String AlertCallbackFunc;
	    String AlertMsg;
	    String AlertTitle;
	    Context mContext;

	    NLJavaScriptInterface(Context c) {
	        mContext = c;
	    }

	    public void showToast(String tst) {
	        Toast.makeText(mContext, tst, Toast.LENGTH_SHORT).show();
	    }
	    
	    /**
	     * Only 1 shows the button bar and scan button. Any other value does nothing; hiding is not
	     * handled here.
	     */
	    public void toggleButtons(int enable) {
	    	if (enable == 1) {
	    		mHandler.post(new Runnable() { 
		        	public void run() {		             
		                toggleButtonLayout(true);
		                toggleScanButton(true);
		             }
		        });
	    	}
	    }
	    
	    /**
	     * Posts a click on the scan button, so the page triggers the same flow as a user tap,
	     * ending in ANDROIDSetUPC.
	     */
	    public void scan() {
	    	mHandler.post(new Runnable() { 
	        	public void run() {
	        		simulateScanPress();
	             }
	        });
	    }	
	    
	    public void alertMenu(String pTitle, String pMessage, String pBtnArray, String pCallbackFunc) {
	    	AlertTitle = pTitle;
	    	AlertMsg = pMessage;
	    	AlertBtnStr = pBtnArray;
	    	AlertCallbackFunc = pCallbackFunc;
	    	mHandler.post(new Runnable() { 
	        	public void run() {
	        		showAlertMenu(pTitle, pMessage, pBtnArray, pCallbackFunc);
	             }
	        });
	    }
	    
	    public void googleAnalytics(String pTrackType, String pParams) {
	    	Tracker gaTracker = GoogleAnalytics.getInstance(mContext).getTracker("UA-XXXXXXXX-1");
	    	// pParams is '&'-separated. Example: "_trackEvent" with "Refill&Submit&Form&2" sends
	    	// category Refill, action Submit, label Form, value 2. "_trackPageview" with "/home"
	    	// sends a view of /home.
	    	String[] params = pParams.split(Pattern.quote("&"));
	    	if(pTrackType.equalsIgnoreCase("_trackPageview")) {
	    		if(params.length > 0) { 
	    			gaTracker.sendView(params[0]);
	    		}
	    	} else if(pTrackType.equalsIgnoreCase("_trackEvent")) {
	    		if(params.length >= 3) {
	    			String cat = params[0];
	    			String act = params[1];
	    			String lab = params[2];
	    			Long val = null;
	    			
	    			if(params.length >= 4) {
	    				// A fourth part that is not a whole number makes parseLong throw
	    				// NumberFormatException, so no event is sent.
	    				val = Long.parseLong(params[3]);
	    			}
	    			
	    			gaTracker.sendEvent(cat, act, lab, val);
	    		
	    		}
	    	}
	    }
	    
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private String GetFileName() {
		String UserName = "NL_";
		
    	// With mUserID 0, a random 42, month index 3, day 7, year field 113 and minute 5, the name
    	// is "NL_0_42_371135.jpg". nextInt may be negative, giving for example "NL_0_-42_...".
    	String UserID = String.valueOf(mUserID) + "_";    		
    	Random r = new Random();
    	String rndNo = String.valueOf(r.nextInt()) + "_";
		Date d = new Date();
    	String strDate = String.valueOf(d.getMonth()) + String.valueOf(d.getDate()) + String.valueOf(d.getYear()) + String.valueOf(d.getMinutes());
    	return UserName + UserID + rndNo + strDate + ".jpg";
    }
	
	public void toggleButtonLayout(Boolean enable) {
		if(enable) {
			findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.buttonLayout).setVisibility(View.GONE);
		}
	}
	
	public void toggleScanButton(Boolean enable) {
		if(enable) {
			findViewById(R.id.btnScan).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnScan).setVisibility(View.GONE);
		}
	}
	
	public void togglePictureButton(Boolean enable) {
		if(enable) {
			findViewById(R.id.btnPicture).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnPicture).setVisibility(View.GONE);
		}
	}
	
	/**
	 * performClick runs mScan's listener even while the button is hidden, because it calls the
	 * listener directly.
	 */
	public void simulateScanPress() {
		findViewById(R.id.btnScan).performClick();
	}
	
	public void showAlertMenu(String pTitle, String pMessage, String pBtnArray, String pCallbackFunc) {
		// Pattern.quote is needed because a bare "|" is regex alternation and would split between
		// every character. "OK|Cancel" gives two options.
		String[] tmpArray = pBtnArray.split(Pattern.quote("|"));	
		
		AlertOptions = new String[tmpArray.length];
		for (int i = 0; i < tmpArray.length; i++) {
			AlertOptions[i] = tmpArray[i];
		}
		 
    	AlertTitle = pTitle;
    	AlertMsg = pMessage;
    	AlertBtnStr = pBtnArray;
    	AlertCallbackFunc = pCallbackFunc;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog heading shows pMessage, above the options list.
		builder.setTitle(pMessage);
		builder.setItems(AlertOptions, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	if(pCallbackFunc.length() > 0) {
		    		// The chosen option's text is passed to this menu's page function as a quoted JS
		    		// string. An empty callback name only dismisses the dialog.
		    		mWebView.loadUrl("javascript:"+ pCallbackFunc +"("+ JSONObject.quote(tmpArray[which]) +");");
		    	}
		    	dialog.dismiss();
		    }
		});
		
		// A case-insensitive substring test: any button text containing "ok" or "cancel" (even
		// "Book") stops back or outside taps from closing the dialog without a choice.
		if(pBtnArray.toLowerCase().contains("cancel") || pBtnArray.toLowerCase().contains("ok")) {
			builder.setCancelable(false);
		}
		
		builder.show();
    }
}
