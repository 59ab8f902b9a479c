/*
 * Mirrors a remote package into local storage. sync() picks a source from the config and fetches
 * the package manifest through JSONLoader. A Session callback then compares each listed file's
 * etag with the stored one to build a list of pending files. A Downloader runs an AsyncTask that
 * fetches those files one by one, with retries and alternate entries, unzips any that ask for it,
 * and reports progress and the final result through a wrapping MirrorListener. The static busy set
 * is a lock shared by all instances: a name is added before the manifest fetch and must be removed
 * on every completion or error path, or later syncs of that package are refused.
 */
package com.quatedor.devicealive.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.customermobile.lib.ZipExpander;
import com.customermobile.lib.eval.Eval;
import com.quatedor.util.Log;
import com.quatedor.util.Persistence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * helper for syncing assets into a package from a remote origin. handles locking
 * for packages, so concurrent syncs are not possible.
 * 
 * handles manifest parsing and additional downloads too.
 */
public class PackageMirror {

	/**
	 * Callbacks for one sync. onError with status -1 means sync() refused the request (already
	 * running or too recent); otherwise it carries the HTTP status of a failed manifest fetch.
	 */
	public interface MirrorListener {
		public void onProgress(String packageName, int curFileIndex, int totalFiles, int progressPercent);
		public void onComplete(String packageName, boolean allOk);
		public void onError(String packageName, int statusCode);
	}

	protected static final String LOG_ID = "PackageMirror";
	private Context mContext;
	
    /**
     * Names of packages whose sync is in progress. It is static, so the lock covers every
     * PackageMirror instance, including inst.
     */
    private static HashSet<String> _busyPackages = new HashSet<String>();
    /**
     * Per-instance time in milliseconds of the last sync that found the package up to date; sync()
     * refuses a new run within package_reload_min_period seconds of it.
     */
    private HashMap<String,Long> _lastRefresh = new HashMap<String,Long>();
    
    /**
     * Shared instance built without a Context; mContext stays null until the Activity overload of
     * sync() sets it.
     */
    public static PackageMirror inst = new PackageMirror();
	
	public PackageMirror() {
	}

	public PackageMirror(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Uses the entry's explicit url, else baseUrl plus "/" plus its name; for example, base B and
	 * name a.png give B/a.png.
	 */
	private static String fileUrl(String baseUrl, JSONObject fobj) {
		return fobj.optString("url", baseUrl + "/" + fobj.optString("name", ""));
	}
    
    /**
     * Returns false only when the stored etag for the file's URL equals the manifest etag, or when
     * any alt entry is itself current (checked recursively). A file with no etag, a JSON error, or
     * only stale alts all count as needing a download.
     */
    private static boolean isNeedingDownload(String baseUrl, JSONObject fobj) {
    	
    	try {
    		String url = fileUrl(baseUrl, fobj);
    		String etag = fobj.optString("etag", null);
    		
    		if (etag != null) {
    			String last_etag = Persistence.getETag(url);
    			
    			Log.i(LOG_ID, "  last_etag: " + last_etag + ",  cur_etag: " + etag);
    			
    			if (last_etag != null
    			 && last_etag.equals(etag)) {
    				
    				Log.i(LOG_ID, " etag match: " + url);
    				
    				return false;
    			}
    		}

    		JSONArray alts = fobj.optJSONArray("alts");
    		if (alts != null) {
	    		for (int i = 0; i < alts.length(); i++) {
	    			
					JSONObject alt = alts.getJSONObject(i);
					
					// One up-to-date alternative is enough to skip the whole entry.
					if (!isNeedingDownload(baseUrl, alt)) {
						return false;
					}
	    		}
    		}
    		
		} catch (Exception e) { }
    	
		return true;
    }


    /**
	 * convenience helper to notify user that a network connection is required to
	 * download content. shows a dialog box that schedules a restart and then
	 * kills the app.
	 * 
     * @param ctx
     */
    public static void showWifiAlert(Context ctx) {
    	
    	// Only an Activity can host the dialog, so any other Context shows nothing.
    	if (ctx instanceof Activity) {
    		
    		final Activity a = (Activity)ctx;
    		final AlertDialog.Builder bldr = new AlertDialog.Builder(a);
    		AlertDialog dlg = bldr.create();
    		
    		dlg.setTitle("Error");
            dlg.setMessage("This device needs to have a network connection in order to run. Please connect to the mobile or Wi-Fi network and then run again.");
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					 dlg.dismiss();
			    	 
			    	 // Schedules a restart 3000 ms ahead, then ends the process at once and leaves
			    	 // the relaunch to the scheduled restart.
			    	 MiscHelper.restartSoon(a, 3000);
			    	 System.exit(0);
				}
            	});
            dlg.show();
    	}
    }
    
	/**
	 * finds a matching package download from the global config object, the
	 * clause being evaluated against the current package info.
	 * 
	 * @return
	 * @throws Exception
	 */
    public JSONObject selectPackage(String packageName) throws Exception {
    	// With a package map, sources are tried in order and the first with no filter, or whose
    	// filter the Eval judges true, is returned; null means none matched. Without a map, the
    	// entry under the config's packages object is returned instead.
    	JSONObject packages = Config.getPackageMap();

    	if (packages != null) {
	    	// getJSONObject throws if the package or its sources array is absent; sync() and
	    	// Session catch this and fall back to the default URL.
	    	JSONArray sources = packages.getJSONObject(packageName).getJSONArray("sources");
	
	    	Eval e = new Eval(new MiscHelper(mContext));

			for (int i = 0; i < sources.length(); i++) {
	    		
				JSONObject jsonObject = sources.getJSONObject(i);
				
				JSONArray filter = jsonObject.optJSONArray("filter");
				
	    		// Because sources are checked in order, an unfiltered entry acts as a catch-all
	    		// for every source after it.
	    		if (filter == null) {
	    			return jsonObject;
	    		}
	    		Object result = e.eval(filter);
	    		
	    		if (e.boolValue(result)) {
	    			return jsonObject;
	    		} 
	    	}
	    	
	    	return null;
    	}

    	else {
	       	return Config.getObject("packages").getJSONObject(packageName);
    	}
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    public void sync(Activity ctx, String packageName, boolean showDialog, MirrorListener listener) throws Exception {
    	// Sets the context used by the Session, the progress dialog and the Eval in selectPackage
    	// before the sync starts.
    	mContext = ctx;
    	sync(packageName, showDialog, listener);
    }
    
    public void sync(String packageName, boolean showDialog, MirrorListener listener) throws Exception {

	    // A second request for a package that is still syncing is answered with onError -1 and
	    // starts nothing.
	    if (_busyPackages.contains(packageName)) {
    		Log.i(LOG_ID, "=== sync(): " + packageName + " -- already running, ignoring extra request");
    		
    		if (listener != null) {
				listener.onError(packageName, -1);
    		}
    		return;
    	}
    	
    	Long lastRefresh = _lastRefresh.get(packageName);
    	
    	if (lastRefresh != null) {
    		// For example, a refresh 12,000 ms ago gives 12 s, which is under the default 30, so
    		// the request ends with onError -1 and no fetch.
    		long elapsedSeconds = (System.currentTimeMillis() - lastRefresh) / 1000;
    		
        	if (elapsedSeconds < Config.getInt("package_reload_min_period", 30)) {
        		Log.i(LOG_ID, "=== sync(): " + packageName + " -- skipping check, too recent: " + elapsedSeconds);
        		
        		if (listener != null) {
    				listener.onError(packageName, -1);
        		}
        		return;
        	}
    	}
    	
    	Log.i(LOG_ID, "=== sync(): " + packageName);
    	
    	// prevent concurrent downloads for the same package
    	
    	_busyPackages.add(packageName);
		
		String baseUrl = null;
		String manifestUrl = null;

    	// Selection errors are swallowed; a null baseUrl falls back to packagesUrl/name, and a
    	// null manifestUrl falls back to baseUrl/manifest.json.
    	try {
        	JSONObject pkg = selectPackage(packageName);
    		
    		baseUrl = pkg.optString("url", null);
    		
    		// NOTE: used for the manifest only
    		
    		manifestUrl = pkg.optString("manifestUrl", null);
		} catch (Exception e) {
		}
		
		if (baseUrl == null) {
			baseUrl = Config.getString("packagesUrl") + "/" + packageName;
		}

		if (manifestUrl == null) {
			manifestUrl = baseUrl + "/manifest.json";
		}
    	
		///////////////////////////////////////////////////////////////////////////
		
    	Log.i(LOG_ID, "=== sync(): manifest = " + manifestUrl);
    	
    	// An empty configured manifestUrl means there is no manifest: the lock is released and the
    	// package is reported complete straight away.
    	if (manifestUrl.length() > 0) {
        	// The fetch is keyed manifest_<name>, the same key under which the manifest etag is
        	// stored after a successful run.
        	JSONLoader.loadFromUrl(
        			"manifest_" + packageName, 
        			manifestUrl, 
        			new Session(this, mContext, packageName, showDialog, listener));
    	}
    	else {
    		_busyPackages.remove(packageName);

    		if (listener != null) {
    			listener.onComplete(packageName, true);
    		}
    	}
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
	private class Session implements JSONLoader.Callback {

		protected final String LOG_ID = "PackageMirror.Session";
		PackageMirror mPackageMirror;
		Context mCtx;
		String mPackageName;
		boolean mShowDialog;
		MirrorListener mListener;
		
		Session(PackageMirror mirror, Context ctx, String packageName, boolean showDialog, MirrorListener listener) {
			mPackageMirror = mirror;
			mCtx = ctx;
			mPackageName = packageName;
			mShowDialog = showDialog;
			mListener = listener;
		}
		
	    /**
	     * Decides the outcome of one manifest fetch. Pending files start a Downloader; a 304 or
	     * nothing to fetch completes at once; a status of 400 or more reports onError; anything
	     * else completes with allOk false.
	     */
	    @Override
	    public void onJSONLoaderFetchComplete(final String manifestUrl, final JSONLoader.Response jsonResp) {
	    	
	    	// A null response counts as status -1, which ends in the final plow-ahead branch.
	    	int statusCode = jsonResp != null ? jsonResp.statusCode : -1;
	    	
			Log.i(LOG_ID, "=== sync(): " + mPackageName + ": manifest -> HTTP " + statusCode);

			final ArrayList<JSONObject> pendingFiles = new ArrayList<JSONObject>();
			
			String baseUrl = null;

			// The base URL is derived again from the current selection and falls back the same way
			// as in sync().
			try { 
		    	JSONObject pkg = PackageMirror.this.selectPackage(mPackageName);
				
				baseUrl = pkg.optString("url", null);
			} catch (Exception e) {
			} finally {
				if (baseUrl == null) {
					baseUrl = Config.getString("packagesUrl") + "/" + mPackageName;
				}
			}
			
			JSONObject manifest = null;
			
			// Only a 200 body is parsed. A missing files array or a bad entry stops the scan but
			// keeps the files found so far, and manifest stays set.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				
				try {
					manifest = jsonResp.obj;
					
					JSONArray files = manifest.getJSONArray("files");
	
					for (int i = 0; i < files.length(); i++) {
						JSONObject file = files.getJSONObject(i);
						
						if (isNeedingDownload(baseUrl, file)) {
							pendingFiles.add(file);
						}
					}
					
				} catch (Exception e) {
					Log.e(LOG_ID, e.toString());
					e.printStackTrace();
				}
			}
			
			// Filled by the download thread and drained in the listener callbacks, hence a
			// concurrent queue.
			final ConcurrentLinkedQueue<JSONObject> downloadedFiles = new ConcurrentLinkedQueue<JSONObject>();
			
			if (manifest != null && pendingFiles.size() > 0) {

				PackageContainer pkgCon = PackageContainer.getContainer(mPackageName);
				
				// When the container is already ready and the manifest sets quietUpdates, the
				// dialog is suppressed, so updates to an installed package run without it.
				if (pkgCon.ready() && manifest.optBoolean("quietUpdates")) {
					
					Log.i(LOG_ID, "manifest quiet update, no dialog");
					mShowDialog = false;
				}
				
				// clear this at the point where we've figured out what files need downloading, which
				// will clear all locally cached etag values
				Config.clearETag();
				
				final ProgressMonitor progressMonitor = mShowDialog ? ProgressMonitor.getProgressMonitor(mCtx) : null; 
				
				 // Constructing the Downloader starts its task. The listener below forwards
				 // progress, drains installed files and releases the lock when the run ends.
				 new Downloader(
						 mCtx,
						 baseUrl,
						 mPackageName, 
						 pendingFiles, 
						 downloadedFiles,
						 jsonResp.obj,
		 		new MirrorListener() {

					@Override
					public void onProgress(String packageName, int curFileIndex, int totalFiles, int progressPercent) {
						
						if (mListener != null) {
							mListener.onProgress(packageName, curFileIndex, totalFiles, progressPercent);
						}
						
						if (progressMonitor != null) {
							
							progressMonitor.trackProgress(
									mPackageName,
									curFileIndex,
									totalFiles
									);
							
						}

						// Each progress tick drains newly installed files into
						// DemoActivity.downloadComplete, so notifications follow the downloads
						// instead of waiting for the end.
						if (downloadedFiles != null) {

							while (true) {

								JSONObject fobj = downloadedFiles.poll();
								if (fobj == null) {
						        	break;
								}

								DemoActivity.downloadComplete(mCtx, fobj);
							}
					    }
    					
					}
	
					@Override
					public void onComplete(String packageName, boolean allOk) {

						// Releases the lock and flushes the container before anything else, so
						// later syncs are accepted even if a callback below throws.
						_busyPackages.remove(packageName);
						
						PackageContainer.flushContainer(packageName);

						Log.i(LOG_ID, "onComplete(): " + packageName + " , allOk = " + allOk + ", etag = " + jsonResp.etag + ", manifestUrl = " + manifestUrl);
						
						// The manifest etag is stored only when every file succeeded, so a partial
						// run leaves the previous manifest etag in place.
						if (allOk) {
							
							if (jsonResp.etag != null) {
								Persistence.putETag("manifest_" + mPackageName, "manifest.json", jsonResp.mtime, jsonResp.etag);
							}
						}

						// finish any notifications during downloads with side effects
						
						if (downloadedFiles != null) {

							// Drains files installed after the last progress tick.
							while (true) {

								JSONObject fobj = downloadedFiles.poll();
								if (fobj == null) {
						        	break;
								}

								DemoActivity.downloadComplete(mCtx, fobj);
							}
					    }

						// With a dialog, a failed run shows the network alert instead of calling
						// the listener. Without a dialog, the listener always gets onComplete with
						// the result.
						if (progressMonitor != null) {
							
							progressMonitor.complete(mPackageName);

							if (!allOk) {
							
								showWifiAlert(mCtx);
							}

							else {

								if (mListener != null){
									mListener.onComplete(packageName, allOk);
								}
							}
					    }
					    
						else {
							if (mListener != null){
								mListener.onComplete(packageName, allOk);
							}
						}
    				}

					@Override
					public void onError(String packageName, int statusCode) {
						
						_busyPackages.remove(packageName);
						
						if (mListener != null) {
							mListener.onError(packageName, statusCode);
						}

						if (progressMonitor != null) {
							
				    		progressMonitor.complete(mPackageName);
				    	}
					}
				});
			}
			
			else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED || manifest != null) {

				// Reached on 304, or on 200 when no file needs downloading. Only this path records
				// _lastRefresh, which arms the minimum-period check in sync().
				Log.i(LOG_ID, "=== sync(): up to date, HTTP " + statusCode + ": " + mPackageName);
				
				// A 304 carries no manifest, so only a freshly parsed one updates the stored etag.
				if (manifest != null && jsonResp.etag != null) {
					Persistence.putETag("manifest_" + mPackageName, "manifest.json", jsonResp.mtime, jsonResp.etag);
				}
				
				// unlock
				
				_busyPackages.remove(mPackageName);

				_lastRefresh.put(mPackageName, System.currentTimeMillis());

				if (mListener != null) {
					mListener.onComplete(mPackageName, true);
				}
			}

			else if (statusCode >= 400) {
				
				// error
				
				_busyPackages.remove(mPackageName);
				
				// Any status of 400 or more releases the lock and passes the status to the
				// listener.
				Log.i(LOG_ID, "=== sync(): HTTP_ERROR: " + mPackageName + ", " + statusCode);
				
				if (mListener != null) {
					mListener.onError(mPackageName, statusCode);
				}
			}

			else {

				// treat as single failed download: attempt to plow ahead with what we have
				
				_busyPackages.remove(mPackageName);
				
				// Any other status, including -1 for a missing response, reports completion with
				// allOk false.
				Log.w(LOG_ID, "=== sync(): unexpected error, trying to plow ahead anyway");
				
				if (mListener != null) {
					mListener.onComplete(mPackageName, false);
				}
			}
	    }
	}

	/**
	 * Holds one package's pending list and starts its DownloadFilesTask in the constructor; the
	 * task fills the shared queue and reports through the given listener.
	 */
	private class Downloader {
		
		private String _packageName;
		private Context _ctx;
		private String _baseUrl;
		private ArrayList<JSONObject> _files;
		private ConcurrentLinkedQueue<JSONObject> _downloadedFiles;
		private PackageMirror.MirrorListener _listener;
		private DownloadFilesTask _dltask;
		public JSONObject mManifest;
		
		public Downloader(
				Context ctx, 
				String baseUrl, 
				String packageName, 
				ArrayList<JSONObject> files,
				ConcurrentLinkedQueue<JSONObject> downloadedFiles,
				JSONObject manifest,
				MirrorListener listener) {
			
			_ctx = ctx;
			_baseUrl = baseUrl;
			_packageName = packageName;
			_files = files;
			_downloadedFiles = downloadedFiles;
			_listener = listener;
			mManifest = manifest;

			
			// start sequential downloader
			
			_dltask = new DownloadFilesTask();
			// execute starts the task right away; results come back only through onProgressUpdate
			// and onPostExecute.
			_dltask.execute(files);
		}

	    private class DownloadFilesTask extends AsyncTask<ArrayList<JSONObject>, Integer, Boolean> {
	    	
	    	/**
	    	 * Set per file by downloadFile and read by doFileUnzip, so these always describe the
	    	 * file currently being handled.
	    	 */
	    	File mTargetFile;
	    	String mPackage;
	    	
			/**
			 * Expands the downloaded archive into the unzip.dest path resolved within the package,
			 * adding a trailing slash so it names a directory. On any error the archive is deleted
			 * and false is returned.
			 */
			private boolean doFileUnzip(JSONObject fobj) {

	    		try {
	    			JSONObject unzip = fobj.getJSONObject("unzip");
	    			
	    			String destPath = PackageContainer.resolveAssetPath(mPackage, unzip.getString("dest"), true);
	    			
	    			if (!destPath.endsWith("/")) {
	    				destPath += "/";
	    			}
	    			
	    			File destFile = new File(destPath);
	    			
	    			Log.i(LOG_ID, "doFileUnzip(): " + destFile.getAbsolutePath() + " <-- " + mTargetFile.getAbsolutePath());
	    			
	    			ZipExpander.expandZip(
	    					new BufferedInputStream(new FileInputStream(mTargetFile)), 
	    					destFile);
	    			
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    			
	    			// not installed: the next try fetches and expands it again
	    			mTargetFile.delete();
	    			return false;
	    		}
	    		return true;
	    	}
	    	
	    	private boolean doFilePostInstallActions(JSONObject fobj) {
	    		
	    		if (fobj.has("unzip")) {
	    			return doFileUnzip(fobj);
	    		}
	    		return true;
	    	}
	    	
	    	/**
	    	 * Reports 0% for file idx of max, then resolves the target path in force_package or
	    	 * the current package. It configures a RemoteFile with the entry attributes, the
	    	 * manifest's source map and the default URL, and syncs it.
	    	 */
	    	protected boolean downloadFile(final JSONObject fobj, final int idx, final int max) {
	    		
		    	boolean ok = false;
		    	
	    		try {
	    			publishProgress(idx, max, 0);
	    			
	    			mPackage = fobj.optString("force_package", _packageName);
	    			
	    			String fname = fobj.getString("name");
	    			
	    			mTargetFile = new File(PackageContainer.resolveAssetPath(mPackage, fname, true));


	    			RemoteFile rfile = new RemoteFile(mTargetFile);
	    			rfile.setAttrs(fobj);

	    			rfile.setSources(mManifest.optJSONObject("source"));
	    			rfile.setDefaultUrl(new URL(fileUrl(_baseUrl, fobj)));

	    			rfile.setProgressListener(new RemoteFile.ProgressListener() {
						@Override
						public void onProgress(long size, long total) {

							// Percent within the current file; for example, 512 of 2048 bytes
							// gives 25.
							publishProgress(
									idx, 
									max,
									(int)(size * 100 / total));
						}
	    			});
	    			
	    			// only a file that was actually modified gets its post-install
	    			// actions and is queued so the UI can be notified after success
	    			
	    			boolean result = rfile.sync();

	    			if (result
	    			 && rfile.getModified()) {

	    				// A failed unzip fails this attempt, so the retry loop fetches the file
	    				// again.
	    				if (!doFilePostInstallActions(fobj)) {
	    					return false;
	    				}
	    				_downloadedFiles.add(fobj);
	    			}
	    			
	    			ok = rfile.sync();
	    			
	    		} catch (Exception e) {
	    			e.printStackTrace();
				}
	    		
				// Any exception leaves ok false, which counts as a failed attempt.
				return ok;
	    	}
	    	
	    	@Override
	        protected Boolean doInBackground(ArrayList<JSONObject>... arrays) {
	    		
	    		Log.i(LOG_ID, "doInBackground(): " + _packageName);
	    		
	    		boolean result = true;
	    		
	    		ArrayList<JSONObject> files = arrays[0];
	    		int max = files.size();
	    		int idx = 0;
	    		
	    		for (JSONObject f : files) {
	    			
	    			boolean subResult = false;
	    			
	    			int tries = Config.getInt("download_attempts", 3);
	    			
	    			while (tries-- > 0 && !subResult) {
	    				
	    				subResult = downloadFile(f, idx, max);
		    			
		    			// simple alt-download handling
		    			
		    			if (!subResult) {
			    			try {
			    				if (f.has("alts")) {
			    					JSONArray alts = f.getJSONArray("alts");
			    					
					    			Log.i(LOG_ID, "--- download failed, trying alts: " + f.toString());
					    			
					    			// downloadFile() should be true if any succeed
					    			
				    				for (int i = 0; !subResult && i < alts.length(); i++) {
				    					
				    					subResult = downloadFile(alts.getJSONObject(i), idx, max);
				    				}
			    				}
			    			} catch (Exception e) {
			    				Log.e(LOG_ID, e.toString());
			    				e.printStackTrace();
			    				subResult = false;
			    			}
		    			}
	    			}
	    			
	    			// One failed file makes the whole run report false, while the remaining files
	    			// are still attempted.
	    			result &= subResult;
	    			
	        		idx++;
	    		}
	    		
	    		return result;
	    	}
	
	        @Override
	        protected void onProgressUpdate(Integer... progress) {

	            if (_listener != null) {
	        		_listener.onProgress(_packageName, progress[0], progress[1], progress[2]);
	            }
	        }
	
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	
	    		Log.i(LOG_ID, "-------- downloading finished, package: " + _packageName + ", result = " + result);

	    		if (_listener != null) {
	    			_listener.onComplete(_packageName, result);
	    		}
	        }
	    }
    }
}
