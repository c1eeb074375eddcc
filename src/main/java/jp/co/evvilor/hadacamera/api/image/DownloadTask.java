/*
 * Downloads an image with an HTTP GET on a background thread, decodes it into a Bitmap and passes
 * it to the listener on the UI thread, together with the flag stored by setSkinMode. Set the
 * listener and the flag before execute; only the first argument is used as the URL.
 */
package jp.co.evvilor.hadacamera.api.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
	private Listener listener;
	private Boolean isKimeDownload;
	public DownloadTask() {
		super();
	}

	public interface Listener {
		void onSuccess(Bitmap bitmap, Boolean isKimeDownload);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage(params[0]);
	}

	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if(listener!=null){
			// The listener is optional; without one the decoded result is simply dropped.
			listener.onSuccess(result,isKimeDownload);
		}
	}

	private Bitmap downloadImage(String urlString) {
		HttpURLConnection conn = null;
		InputStream is = null;
		Bitmap result = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("GET");
			// Redirects are not followed, so a 3xx response counts as non-200 and the result stays
			// null.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Accept-Language", "jp");
			conn.connect();
			final int response = conn.getResponseCode();
			// Any status other than 200, or any exception, leaves result null, and the listener
			// still receives that null.
			if (response == HttpURLConnection.HTTP_OK) {
				try {
					is = conn.getInputStream();
					result = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						is.close();
					}
				}
			}
		} catch (Exception e) {
			Log.d("debug", "downloadImage error");
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setSkinMode(Boolean isKimeDownload) {
		this.isKimeDownload = isKimeDownload;
	}
}
