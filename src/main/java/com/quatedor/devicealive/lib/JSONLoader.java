/*
 * Fetches one JSON document on an AsyncTask and hands a Response to the callback on the main
 * thread. The etag saved under key is sent as If-None-Match, so an unchanged document can come
 * back as a status without a body. The response's etag and Last-Modified time are returned for the
 * caller to keep; nothing is written here.
 */
package com.quatedor.devicealive.lib;

import android.os.AsyncTask;

import com.quatedor.util.Log;
import com.quatedor.util.Persistence;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * fetches a JSON document in the background, with the etag stored under a key,
 * and calls back on the main thread. stores no etag itself.
 */
public class JSONLoader {

	protected static final String LOG_ID = "JSONLoader";

	public interface Callback {
		public void onJSONLoaderFetchComplete(String url, Response resp);
	}

	public static class Response {
		/**
		 * Stays -1 when the request fails before a status is read, which sets it apart from any
		 * HTTP status.
		 */
		public int statusCode = -1;
		public JSONObject obj;
		public String etag;
		public long mtime;
	}

	public static void loadFromUrl(final String key, final String url, final Callback callback) {

		new AsyncTask<Void,Void,Response>() {

			@Override
			protected Response doInBackground(Void... voids) {
				Response resp = new Response();

				try {
					HttpURLConnection urlc = (HttpURLConnection) new URL(url).openConnection();
					UrlHelper.configureForDownload(urlc);

					String etag = Persistence.getETag(key);
					// Without a stored etag the request is unconditional.
					if (etag != null) {
						urlc.setRequestProperty("If-None-Match", etag);
					}

					resp.statusCode = urlc.getResponseCode();
					resp.etag = urlc.getHeaderField("ETag");
					// 0 when the header is missing or cannot be parsed.
					resp.mtime = urlc.getHeaderFieldDate("Last-Modified", 0);

					// Only a 200 carries a body to parse; for 304 and for errors obj stays null.
					if (resp.statusCode == HttpURLConnection.HTTP_OK) {
						Scanner s = new Scanner(urlc.getInputStream(), "UTF-8");
						resp.obj = new JSONObject(s.useDelimiter("\\A").next());
						s.close();
					}
				} catch (Exception e) {
					// Failures are logged and never thrown; the callback still receives whatever
					// fields were filled before the failure.
					Log.e(LOG_ID, "loadFromUrl(): " + url + ": " + e);
				}
				return resp;
			}

			@Override
			protected void onPostExecute(Response resp) {
				// Runs on the main thread, so the callback may touch views.
				callback.onJSONLoaderFetchComplete(url, resp);
			}
		}.execute();
	}
}
