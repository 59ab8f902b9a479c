/*
 * Shared HTTP helpers that add a standard set of device headers and a 15-second connect timeout to
 * download and upload connections, and that offer a fire-and-forget file upload. uploadFile builds
 * an UploadTask, which streams the file as the request body on an AsyncTask background thread and
 * only logs whether the server answered 200.
 */
package com.quatedor.devicealive.lib;

import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.quatedor.util.Log;
import com.quatedor.util.SystemConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlHelper {
    public static final String LOG_ID = "UrlHelper";
    public static long mRequestCounter = 0;
    public static long _debug0 = 0;
    public static long _debug1 = 0;
    public static long _debug2 = 0;
    public static long _debug3 = 0;

    /** Add standard device headers to urlc.
     *
     * @param urlc connection to add the headers to
     */
    public static void addHeaders(HttpURLConnection urlc)
    {
        // Every request carries a fixed library version value, the model and the device id. It
        // also carries the monotonic elapsed time and the wall-clock time, both read at the moment
        // the headers are set.
        urlc.setRequestProperty("X-Lib-Version", "1026");
        urlc.setRequestProperty("X-Model", Build.MODEL);
        urlc.setRequestProperty("X-Device-ID", SystemConfig.deviceId);
        urlc.setRequestProperty("X-os-elapsed-realtime", "" + SystemClock.elapsedRealtime());
        urlc.setRequestProperty("X-os-current-time", "" + System.currentTimeMillis());
    }

    /** Configure urlc for standard downloads (Android specific)
     *
     * @param urlc connection to configure
     */
    public static void configureForDownload(HttpURLConnection urlc)
    {
        // Only the connect phase is bounded here; reads use the connection's default read timeout.
        urlc.setConnectTimeout(15000);
        addHeaders(urlc);
    }

    /** Configure urlc for standard uploads (Android specific)
     *
     * @param urlc connection to configure
     */
    public static void configureForUpload(HttpURLConnection urlc)
    {
        urlc.setConnectTimeout(15000);
        addHeaders(urlc);
    }

   // send a file to the server
   public static void uploadFile(String destUrl, String sourceFile)
   {
       uploadFile(destUrl, new File(sourceFile));
   }

   /**
    * Returns at once; the outcome is only logged, so callers never learn whether the upload
    * succeeded.
    */
   public static void uploadFile(String destUrl, File sourceFile) {
        UploadTask ul = new UploadTask(destUrl);
        ul.setSource(sourceFile);
        ul.execute();
    }

    // uploads a file in the background
    public static class UploadTask extends AsyncTask<Void,Void,Boolean> {

        private String url;
        private File file;

        public UploadTask(String url) {
            this.url = url;
        }

        public void setSource(File file) {
            this.file = file;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            try {
                Log.i(LOG_ID, "------------------------------- starting file upload");
                URL myURL = new URL(url);
                HttpURLConnection urlc = (HttpURLConnection) myURL.openConnection();
                configureForUpload(urlc);
                // The local path is sent in a header, while the body carries only the file bytes.
                urlc.setRequestProperty("X-Src-File", file.getPath());
                // Enabling output makes this a request with a body, which HttpURLConnection sends
                // as POST by default.
                urlc.setDoOutput(true);
                urlc.connect();
                OutputStream output = new BufferedOutputStream(urlc.getOutputStream());
                InputStream input = new BufferedInputStream(new FileInputStream(file));
                byte data[] = new byte[8*1024];
                int count;
                while ((count = input.read(data, 0, data.length)) > -1) {
                    output.write(data, 0, count);
                }
                input.close();
                try{output.close();}catch(Exception e){}


                // Reading the response code completes the exchange; only 200 counts as success,
                // and any other code or exception leaves the result false.
                int response = urlc.getResponseCode();
                if(response==HttpURLConnection.HTTP_OK) {
                    success = true;
                }
                Log.i(LOG_ID, "------------------------------- file upload complete response: " + response);
                urlc.disconnect();
            } catch (Exception e) {
                Log.i(LOG_ID, "------------------------------- upload error: " + e.toString());
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(LOG_ID, "------ *^*^*^*^*^*^*^*^*^*^*^*^   onPostExecute, result = " + result);
        }
    }

}
