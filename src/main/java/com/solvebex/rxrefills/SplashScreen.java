package com.solvebex.rxrefills;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Shows the splash layout for up to _splashTime ms, then closes itself and starts the Scanner
 * activity by its action string.
 */
public class SplashScreen extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.splash);

		final Thread splashTread = new Thread() {
                    @Override
                    public void run() {
                        int waited = 0;
                        try {
                            // Polls every 100 ms. A touch clears _active, which ends the loop
                            // within one tick and stops counting.
                            while (_active && (waited < _splashTime)) {
                                sleep(100);
                                if (_active) {
                                    waited += 100;
                                }
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        } finally {
                            // Runs after a timeout, a touch or an interrupt, so Scanner is attempted
                            // unless the splash is already finishing (back was pressed). Launch
                            // failures are swallowed.
                            try {
                            	if (!isFinishing()) {
                            		finish();
	                            	startActivity(new Intent("com.solvebex.rxrefills.Scanner"));  
                            	}
	                            } catch (Exception ex) {
	                            }
                        }
                    }
                };
                splashTread.start();

    }
    
    @Override
	public boolean onTouchEvent(MotionEvent evt) {
    	if(evt.getAction() == MotionEvent.ACTION_DOWN) {
    		_active = false;
    	}    	
    	return true;
    }

    protected volatile boolean _active = true;
    /**
     * 4000 ms is 40 polls of 100 ms.
     */
    protected int _splashTime = 4000; // time to display the splash screen in ms
}
