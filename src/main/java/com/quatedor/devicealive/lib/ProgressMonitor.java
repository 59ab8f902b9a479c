/*
 * Shows one shared progress dialog that sums progress across keys. trackProgress records a key's
 * current and total counts and complete removes the key; both then recompute the sums to show,
 * update or dismiss the dialog. getProgressMonitor hands out one static instance and replaces it,
 * dismissing its dialog, when asked for a different Context.
 */
package com.quatedor.devicealive.lib;

import android.app.ProgressDialog;
import android.content.Context;

import com.quatedor.util.Log;

import java.util.HashMap;

public class ProgressMonitor {

	protected static final String LOG_ID = "ProgressMonitor";

	protected static ProgressMonitor inst;
	private Context mContext;
	private HashMap<String,Progress> mProgressMap;
    private int mProgressToken = 0;
    private ProgressDialog mDialog;
	
    /**
     * Spinner frames, advanced one step per update so the message changes with each tick.
     */
    private static final String mProgressTokenChars[] = {
    	"-", 
    	"\\", 
    	"|", 
    	"/"};
    
    private static final String MESSAGE = "Please wait a few moments while the content loads. For best results please have WiFi enabled.";

	public ProgressMonitor(Context ctx) {
		mContext = ctx;
    	mProgressMap = new HashMap<String,Progress>();
	}

	
    public static ProgressMonitor getProgressMonitor(Context ctx) {
    	
    	if (inst != null
    	 && !inst.getContext().equals(ctx)) {
    		
    		// cancel prior session for a different context
    		
    		inst.cancel();
    		inst = null;
    	}
    	
    	if (inst == null) {
    		inst = new ProgressMonitor(ctx);
    	}
    	
		Log.i(LOG_ID, "getProgressMonitor(): " + inst);
    	
    	return inst;
    }
    
    public Context getContext() {
    	return mContext;
    }
    
	public void cancel() {
		
		Log.i(LOG_ID, "cancel()");
		
		// Errors from dismiss are ignored and the reference is dropped either way, so the next
		// update builds a new dialog.
		if (mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
			mDialog = null;
		}
	}
	
	public void trackProgress(String key, int current, int total) {

		Progress p = mProgressMap.get(key);
		
		if (p == null) {
			p = new Progress();
			mProgressMap.put(key, p);
		}
		
		p.current = current;
		p.total = total;
		
		updateProgress();
	}

	public void complete(String key) {

		Log.i(LOG_ID, "complete(): " + key);
		
		mProgressMap.remove(key);
		
		updateProgress();
	}
	
	class Progress {
		public int current;
		public int total;
	}
	
	private void showDialog() {

		if (mDialog == null) {

			try {
				mDialog = new ProgressDialog(mContext);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialog.setTitle("Loading Content");
				mDialog.setMessage(MESSAGE);
		    	mDialog.show();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Sums current and total over all keys. For example, keys at 2 of 5 and 1 of 3 give progress 3
	 * of 8 and show "packages remaining: 2". A total of 0, including an empty map, dismisses the
	 * dialog.
	 */
	private void updateProgress() {
		
		int current = 0;
		int total = 0;
		int packages = 0;
		
		for (Progress p : mProgressMap.values()) {
			current += p.current;
			total += p.total;
			packages++;
		}
		
		if (total == 0) {
			
			// all downloads complete
			
			cancel();
		}
		else {
			
	    	showDialog();
	    	
	    	mDialog.setMax(total);
	    	mDialog.setProgress(current);
	    	
	    	mProgressToken++;
	    	// Keeps the index within 0 to 3, so the frames repeat every four updates.
	    	mProgressToken %= mProgressTokenChars.length;
	    	
	    	String message = MESSAGE + "\n\n" + mProgressTokenChars[mProgressToken];
	    	
	    	if (packages > 1) {
	    		message += "\n# packages remaining: " + packages;
	    	}
	    	
	    	mDialog.setMessage(message);
		}
	}
}
