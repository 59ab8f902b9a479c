/*
 * Keeps a local file in step with a remote copy described by JSON attributes ("sha256", "size",
 * "mtime", "source"). sync() first compares the local file's SHA-256 with the expected hash, then
 * tries a remote-cache copy keyed by hash and size, and finally tries HTTP downloads from each
 * source URL in turn. Downloads and cache copies go to a "._"-prefixed temp file beside the
 * target. Downloads are hash-checked before the temp file is renamed over the target. Etags are
 * stored per URL, so an unchanged file can be answered with 304. setTarget and setAttrs must run
 * before sync, and progress callbacks go through the optional Handler.
 */
package com.quatedor.devicealive.lib;

import android.os.Handler;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;
import com.quatedor.util.TimeSync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Utility class that will sync a remote file to a local file, first checking a remote cache if available,
 *  then downloading from the configured source urls, or from the default url if no source urls are configured
 */public class RemoteFile extends UrlHelper {
	 public static final String LOG_ID = "RemoteFile";
	/**
	 * Receives the running byte total during an HTTP download; contentLength is whatever the
	 * server reported, which is -1 when the length is unknown.
	 */
	public interface ProgressListener {
        public abstract void onProgress(long size, long contentLength);
    };

    /**
     * Set as a side effect of isRemoteCacheCurrent() and reused by sync(), which always calls that
     * check before touching this field.
     */
    RemoteCache.RFile mRemoteCacheFile;
    JSONObject mAttrs;
    /**
     * Starts as an empty object so getSourceUrls() can query it without a null check;
     * setSources(null) keeps the current value.
     */
    JSONObject mSources = new JSONObject();
    URL mDefaultUrl;
    File mTarget;
    /**
     * Cache copies and downloads are written here first and renamed onto mTarget only once writing
     * has finished.
     */
    File mTempFile;
    RemoteCache mRemoteCache;
    /**
     * Built lazily by getSourceUrls() and cleared by setAttrs(), so new attributes rebuild the
     * list.
     */
    List<URL> mSourceUrls;
    ProgressListener mProgressListener;
    Handler mHandler;
    /**
     * Extra attempts per URL; 0 means each source is tried exactly once.
     */
    int mRetriesPerSource = 0;
    /**
     * Set only after a successful cache copy or HTTP 200 download, and never cleared in this
     * class, so it stays true across later syncs.
     */
    boolean mFileModified = false;
    /**
     * Cached on the first read by getModifiedTime(); a value of 0 (file missing) is read again on
     * the next call.
     */
    long mLastModified = 0;
    /**
     * Written by the background thread in sync(Runnable) before the completion runnable is posted.
     */
    boolean mSyncResult;


    /** Construct a RemoteFile, synced to aTarget
     *
     * @param aTarget target local file
     */
    public RemoteFile(File aTarget)
    {
        setTarget(aTarget);
    }
    
    /** Construct a RemoteFile, synced to aTarget
     *
     * @param aTarget target local file
     * @param aHandler Handler to have onProgress callback run on
     */
    public RemoteFile(File aTarget, Handler aHandler)
    {
        setHandler(aHandler);
        setTarget(aTarget);
    }

    /** 
     *
     * @param aHandler Handler to have onProgress callback run on
     */
    public void setHandler(Handler aHandler)
    {
        mHandler = aHandler;
    }

    /** Sets the target local file, creating its directory and the temp file used for downloads
     *
     * @param aTarget target local file
     */
    public void setTarget(File aTarget)
    {
        mTarget = aTarget;
        
        Log.i(LOG_ID, "RemoteFile(): target = " + mTarget.getAbsolutePath());

        File tgtDir = mTarget.getParentFile();
        if(tgtDir != null)
        {
            tgtDir.mkdirs();
            // The temp file shares the target's directory, so renameTo never crosses directories;
            // a target named "app.bin" gets the temp name "._app.bin".
            mTempFile = new File(tgtDir, "._" + mTarget.getName());

        }
        // The cache object is created once per instance and kept when the target changes.
        if(mRemoteCache == null)
        {
        	mRemoteCache = new RemoteCache();
        }
        Log.i(LOG_ID, "RemoteFile(): temp = " + mTempFile.getAbsolutePath());
    }

    /**
     *
     * @return true if file was modified by a sync() operation
     */
    public boolean getModified()
    {
        return mFileModified;
    }


    /**
     *
     * @param aListener
     */
    public void setProgressListener(ProgressListener aListener)
    {
        mProgressListener = aListener;
    }

    /**
     *
     * @param aDefaultUrl url to try if no source urls are configured
     */
    public void setDefaultUrl(URL aDefaultUrl)
    {
        mDefaultUrl = aDefaultUrl;
    }

    /** Set the file attributes of this RemoteFile.  Must be called prior to isLocalFileCurrent()
     * or sync().  Known attributes are "sha256", "size", "mtime" and a "source" object
     * holding a "path" and optionally a "urls" array
     *
     * @param aAttrs json object defining file attributes
     */
    public void setAttrs(JSONObject aAttrs)
    {
        // Clearing the cached URL list forces getSourceUrls() to rebuild it from the new "source"
        // entry.
        mSourceUrls = null;
        mAttrs = aAttrs;
    }

    /** Sets the base urls from which this file may be retrieved
     *
     * @param aSources optional specification for data sources.  Can contain a "urls" array
     */
    public void setSources(JSONObject aSources)
    {
        if(aSources != null)
        {
            mSources = aSources;
        }
    }


    /**
     *
     * @return hex-string representation of sha256 of expected file contents, or null if not known (or not available)
     */
    public String getExpectedHash()
    {
        String ret = null;
        // optString returns null when "sha256" is absent, and the catch also covers mAttrs being
        // null before setAttrs, so callers only ever see a hash or null.
        try
        {
            ret = mAttrs.optString("sha256", null);
        }
        catch(Exception e){}

        return ret;
    }

    /**
     *
     * @return size of expected file contents, or -1 if not known (or not available)
     */
    public int getExpectedSize()
    {
        int ret = -1;
        try
        {
            // Any failure, including a missing "size", yields -1, which makes
            // isRemoteCacheCurrent() skip the cache.
            ret = mAttrs.optInt("size", -1);
        }
        catch(Exception e){}

        return ret;
    }

    /**
     *
     * @return expected mtime of this file, or -1 if not known (or not available)
     */
    public long getExpectedMTime()
    {
        long ret = -1;
        try
        {
            ret = mAttrs.optLong("mtime", -1);
        }
        catch(Exception e){}

        return ret;
    }

    /**
     *
     * @return hash of current local copy of file
     */
    public String computeHash()
    {
        return computeHash(mTarget);
    }

    /**
     *
     * @param aFile file to hash
     * @return hex-string sha256 of aFile, or null if not found
     */
    static String computeHash(File aFile)
    {
    	String ret = null;
    	
        // Try-with-resources closes the stream; a missing file falls into the
        // FileNotFoundException branch and returns null, which never equals an expected hash.
        try(InputStream tSrc = new FileInputStream(aFile))
        {
            MessageDigest tDigest = MessageDigest.getInstance("SHA256");

            int cnt;
            byte[] buf = new byte[8192];
            while((cnt = tSrc.read(buf)) > 0)
            {
                tDigest.update(buf, 0, cnt);
            }

            // Signum 1 keeps the digest non-negative, and toString(16) drops leading zeros, so the
            // result is passed to padHex with 64, the length of a full SHA-256 hex string.
            BigInteger bi = new BigInteger(1, tDigest.digest());
            
            ret = RemoteCache.padHex(bi.toString(16), 64);
        }
        catch(FileNotFoundException e)
        {
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     *
     * @return current local last-modified time (in ms-epoch time) of target local file, 0 if not found
     */
    public long getModifiedTime()
    {
        // Only a non-positive cached value triggers a read; File.lastModified returns 0 for a
        // missing file, so a missing target is checked again on every call.
        if(mLastModified <= 0)
        {
            mLastModified = mTarget.lastModified();
        }
        return mLastModified;
    }

    /**
     *
     * @return list of Url objects from which this remote file may be retrieved
     */
    private List<URL> getSourceUrls()
    {
        if(mSourceUrls == null)
        {
            mSourceUrls = new ArrayList<URL>();

            try
            {
                // getJSONObject and getString throw when "source" or "path" is missing; the catch
                // then leaves the list empty, so only the default URL can be used.
                JSONObject tSrcFile = mAttrs.getJSONObject("source");
                String p = tSrcFile.getString("path"); 

                JSONArray a = tSrcFile.optJSONArray("urls");

                // A per-file "urls" array takes precedence over the shared one from setSources().
                if(a == null)
                {
                	a = mSources.optJSONArray("urls");
                }

                if(a != null)
                {
                    for(int i=0; i < a.length(); i++)
                    {
                        String u = a.getString(i);

                        // Each base is joined to the path with a slash, e.g. base "files" and path
                        // "x.bin" give "files/x.bin"; a malformed entry throws and ends the loop,
                        // keeping the URLs added so far.
                        mSourceUrls.add(new URL(u+"/"+p));
                    }
                }
            }
            catch(Exception e){}

            // The default URL is a fallback used only when no source URL could be built.
            if((mSourceUrls.size() == 0) && (mDefaultUrl != null))
            {
                mSourceUrls.add(mDefaultUrl);
            }
        }

        return mSourceUrls;
    }

    /**
     *
     * @return true if local copy is up to date with latest remote source
     */
    public boolean isLocalFileCurrent()
    {
        // Without an expected hash the local file is never considered current, so every sync then
        // goes to the cache or the network.
        String tExpectedHash = getExpectedHash();

        if(tExpectedHash != null)
        {
            String tActualHash = computeHash();

            return tExpectedHash.equals(tActualHash);
        }

        return false;
    }

    /**
     *
     * @return true if remote cache copy is up to date with latest remote source
     */
    public boolean isRemoteCacheCurrent()
    {
        String tExpectedHash = getExpectedHash();
        int tExpectedSize = getExpectedSize();

        // The cache is looked up by hash and size together, so both must be known; otherwise
        // mRemoteCacheFile is not reassigned here.
        if((tExpectedHash != null) && (tExpectedSize >= 0))
        {
            mRemoteCacheFile = mRemoteCache.getFile(tExpectedHash, tExpectedSize);

            if(mRemoteCacheFile != null)
            {
                // The entry's own contents are hashed again; on a mismatch this returns false but
                // leaves mRemoteCacheFile set, which sync() uses to refresh that entry.
                String tRealHash = mRemoteCacheFile.sha256();

        	    Log.i(LOG_ID, "isRemoteCacheCurrent(): hash = " + tExpectedHash + ", sha256 = " + tRealHash);

                if(tExpectedHash.equals(tRealHash))
                {
        	        return true;
                }
            }
        }

        return false;
    }

    /**
     *
     * @return boolean result of most recent sync operation
     */
    public boolean getSyncResult()
    {
    	return mSyncResult;
    }
    
    /**
     *  Runs sync() on a background thread, stores its result for getSyncResult(),
     *  then posts aOnComplete to the handler
     * 
     * @param aOnComplete run on the handler once the sync has finished
     */
    public void sync(final Runnable aOnComplete)
    {
    	// The sync runs off the calling thread; mHandler must already be set, because the
    	// completion runnable is posted to it without a null check.
    	new Thread(new Runnable(){
			@Override
			public void run() {
				mSyncResult = sync();
				mHandler.post(aOnComplete);
			}    		
    	}).start();
    }


    /**
     *  Syncs the current local file with remote source (as configured by setSources(), if needed)
     * 
     * @return true if the local file is current or was synced successfully
     */
    public boolean sync()
    {
        // Case one: the local file matches, so the cache entry is refreshed from it when the entry
        // is missing or stale and an entry object exists.
        if(isLocalFileCurrent())
        {
            if(!isRemoteCacheCurrent() && (mRemoteCacheFile != null))
            {
                Log.i(LOG_ID, "sync(): current, copying to remote cache: " + this);
                mRemoteCacheFile.copyFrom(mTarget);
            }
            
            Log.i(LOG_ID, "sync(): current, done: " + this);
        }
        else
        {
            // Case two: the cache holds a matching copy, which is copied to the temp file, renamed
            // over the target and hashed again to confirm the result.
            if(isRemoteCacheCurrent() && (mRemoteCacheFile != null))
            {
                mRemoteCacheFile.copyTo(mTempFile);
                mTempFile.renameTo(mTarget);

                if(isLocalFileCurrent())
                {
                    Log.i(LOG_ID, "sync(): copied from remote cache, done: " + this);
                    mFileModified = true;
                    return true;
                }

                // On a mismatch, control falls through to a network download.
                Log.w(LOG_ID, "sync(): copied from remote cache, HASH MISMATCH: " + this);
            }

            // Case three: download; on success the new target is also written into the cache entry
            // so later syncs can use it.
            if(download(mRetriesPerSource))
            {
            	Log.i(LOG_ID, "sync(): downloaded, done: " + this + ", mRemoteCacheFile = " + mRemoteCacheFile);
            	
            	if(mRemoteCacheFile != null)
            	{
            		mRemoteCacheFile.copyFrom(mTarget);
            	}
            }
            else
            {
            	Log.w(LOG_ID, "sync(): FAILED: " + this);
            	return false;
            }
        }
        // Reached when the local file was already current or a download succeeded; a 304 response
        // also counts as success, even though the target is left unchanged.
        return true;
    }


    /**
     * Iterates over the list of source urls, trying each one retriesPerSource + 1
     * times.  If all fail, returns false, otherwise true
     * 
     * @param retriesPerSource number of times to retry each source (0 meaning a single try)
     * 
     * @return true if file was downloaded (or not modified) from one of the configured sources
     */
    public boolean download(int retriesPerSource)
    {
        // Sources are tried in list order, each up to retriesPerSource+1 times; e.g. two URLs with
        // retriesPerSource 1 make at most four requests, and the first 200 or 304 stops any
        // further attempts.
        for(URL url : getSourceUrls())
        {
            for(int retry = 0; retry <= retriesPerSource; retry++)
            {
                int response = download(url);

                Log.i(LOG_ID, "download(): " + response + ", < " + url.toString());

                if((response == HttpURLConnection.HTTP_OK) || (response == HttpURLConnection.HTTP_NOT_MODIFIED))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Download this remote file, writing the result to mTarget file
     * 
     * <b>Note:</b> currently runs synchronously, if you need to download the file
     * from a ui thread, this must be run in the background!
     * 
     * @param url url from which to download
     * @return http response code (typically HttpURLConnection.HTTP_OK or HTTP_NOT_MODIFIED), or -1 on failure
     */
    public int download(URL url) {
        // Stays -1 on an exception, a hash mismatch or a failed close of the output; other HTTP
        // codes are returned as they are, and no file is touched for them.
        int response = -1;
        
        try {
            Log.i(LOG_ID, "download: " + url);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            configureForDownload(urlc);

            // send the etag stored for this url, if any, so an unchanged file is not downloaded again
            String tETag = Persistence.getETag(url.toString());
            String tHash = getExpectedHash();
            
            if(tETag != null)
            {
                Log.i(LOG_ID, "last etag: " + tETag);
                // A matching etag lets the server reply 304, which the switch below ignores,
                // keeping the existing target.
                urlc.setRequestProperty("If-None-Match", tETag);
            }

            // The request and response times bracket the server's Date header, so TimeSync gets
            // the round trip along with the server time.
            long tRequestTime = System.currentTimeMillis(), tResponseTime;
            urlc.connect();
            tResponseTime = System.currentTimeMillis();

            long tServerTime = urlc.getHeaderFieldDate("Date", -1);
            if(tServerTime > 0)
            {
                TimeSync.adjustError(tRequestTime, tServerTime, tResponseTime);
            }

            response = urlc.getResponseCode();
            switch(response)
            {
	            case HttpURLConnection.HTTP_OK:
	                String tRemoteEtag = urlc.getHeaderField("etag");
	                long tRemoteModified = urlc.getHeaderFieldDate("last-modified", -1);
	
	                // Stays 0 only if getContentLength throws; otherwise it holds the server's
	                // value, which is -1 when the length is unknown.
	                int contentLength = 0;
	                try
	                {
	                  contentLength = urlc.getContentLength();
	                }
	                catch(Exception ee)
	                {
	                	//no op
	                }

	                InputStream input = new BufferedInputStream(urlc.getInputStream());
	
	                // Removes any temp file left by an earlier attempt before writing.
	                mTempFile.delete();
	                OutputStream output = new BufferedOutputStream(new FileOutputStream(mTempFile));
	
	                byte data[] = new byte[32*1024];
	                long count, total = 0;
	                // read returns -1 at the end of the stream; each chunk is written and reported
	                // as a running total, then the thread sleeps 100 ms, so this loop must not run
	                // on the UI thread.
	                while ((count = input.read(data, 0, data.length)) > -1) {
	                  total += count;
	                  output.write(data, 0, (int) count);
	                  publishProgress(total, contentLength);
	                  Thread.sleep(100);
	                }
	
	                try{input.close();}catch(Exception e){}
	                try{output.close();}catch(Exception e){return -1;}

	                // Without an expected hash the download is accepted unchecked.
	                if(tHash != null)
	                {
	                    String tDownloadedHash = computeHash(mTempFile);
	                    if(!tHash.equals(tDownloadedHash))
	                    {
	                        Log.w(LOG_ID, "download(): HASH MISMATCH: expected " + tHash + ", got " + tDownloadedHash + " < " + url);
	                        mTempFile.delete();
	                        return -1;
	                    }
	                }
	
	                // Copies the server's last-modified time onto the file, so its mtime follows
	                // the remote one.
	                if(tRemoteModified > 0)
	                {
	                    mTempFile.setLastModified(tRemoteModified);
	                }
	                mTempFile.renameTo(mTarget);
	                // The etag is stored under this URL's string, which is the key read back for
	                // If-None-Match on the next request.
	                if(tRemoteEtag != null)
	                {
	                    Persistence.putETag(url.toString(),
	                                        mTarget.getAbsolutePath(),
	                                        tRemoteModified, 
	                                        tRemoteEtag);
	                }
	
	                mFileModified = true;
	
	                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = -1;
        }

        return response;
    }

    /**
     * Call the user-provided progress listener, if available
     * @param size bytes received so far
     * @param contentLength total bytes expected
     */
    private void publishProgress(final long size, final long contentLength)
    {
        try
        {
            // The listener call is wrapped so that a null listener or an exception thrown by it
            // does not stop the download.
            Runnable r = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        mProgressListener.onProgress(size, contentLength);
                    }
                    catch(Exception e)
                    {
                    	//no op
                    }
                }
            };

            // With a Handler the callback runs later on that handler's thread; without one it runs
            // inline on the downloading thread.
            if(mHandler != null)
            {
                mHandler.post(r);
            }
            else
            {
                r.run();
            }
        }
        catch(Exception e)
        {
        	//no op
        }
    }
}
