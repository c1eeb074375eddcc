/*
 * Sends one HTTP request built from stored text fields and image bytes, and hands the parsed JSON
 * response or an error to an AsyncCallback. execute calls preExecute, then submits AsyncRunnable
 * (makePostData, then send) to a two-thread pool alongside a watcher that waits on its future. The
 * failure, timeout and parse-error paths, and onPostExecute, all claim the shared mReported flag,
 * and only the first one to claim it reaches the callback. The worker reads the setters' fields
 * and the activity's resources when it runs, so they should be set before execute.
 */
package jp.co.evvilor.hadacamera;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.evvilor.hadacamera.exception.StatuscodeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one HTTP request off the main thread and reports through AsyncCallback. preExecute runs on
 * the caller's thread, onFailure and onParseError on worker threads, and onSuccess on the main
 * thread. Only the first result of the request is reported, so exactly one of onSuccess, onFailure
 * and onParseError is called, once.
 */
public class CommonAsyncTask {
	/**
	 * Used only to look up the error dialog strings. Set through setActivity.
	 */
	private Activity activity;

	/**
	 * getAuthorization is called from send on the worker thread with the response's Authorization
	 * header. This happens after the response code is read but before it is checked, so it also
	 * fires for error statuses.
	 */
	public interface AsyncCallback {
		public void onParseError(Exception e);

		public void onFailure(Exception e, String strInfo, String title, String detail);

		public void onSuccess(final JSONObject success);

		public void preExecute();

		public void getAuthorization(String authorization);
	}

	/**
	 * Milliseconds. Zero or a negative value, such as the default -1, makes the watcher wait with
	 * no limit.
	 */
	private long mTimeOut = -1;
	// Set by the first result reported; any later one, e.g. the request's own after a timeout, is dropped.
	private final AtomicBoolean mReported = new AtomicBoolean(false);

	public static final class Protocol {
		public static final String GET = "GET";
		public static final String POST = "POST";

	}

	private class AsyncRunnable implements Runnable {
		/**
		 * Stays null when send returns null after a failure, or when parsing throws.
		 */
		private JSONObject jsonResult = null;
		/**
		 * Bound to the main looper, so onPostExecute, and with it onSuccess, runs on the main
		 * thread.
		 */
		Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void run() {
			try {
				byte[] postData = makePostData();
				String json = send(postData);
				if (json != null) {
					// An empty 200 body gives "", and new JSONObject("") throws JSONException,
					// which leads to onParseError rather than onSuccess.
					jsonResult = new JSONObject(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (mReported.compareAndSet(false, true)) {
					mAsyncCallback.onParseError(e);
				}
			} catch (Exception e) {
				// send and makePostData catch their own exceptions, so only exceptions that escape
				// those handlers land here.
				CLog.e("サーバエラーです");
				e.printStackTrace();
				reportFailure(e,
								activity.getResources().getString(R.string.dialog_title_server_comm_error),
								activity.getResources().getString(R.string.dialog_detail_process_error));
			}
			// This is posted after every attempt, failed or not, but onPostExecute calls onSuccess
			// only when no failure or timeout was reported first.
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPostExecute(jsonResult);
				}
			});
		}
	}

	/**
	 * The same literal text is written by makePostData, so the header and the body delimiters must
	 * be changed together.
	 */
	private final static String BOUNDARY = "MyBoundaryString";
	private AsyncCallback mAsyncCallback;
	private String protocol = Protocol.GET;
	private boolean multipartFlag = false;
	private String mURL;
	private HashMap<String, String> mTexts;
	private HashMap<String, byte[]> mImages;
	/**
	 * An empty string means no Authorization request header is sent.
	 */
	private String encodeAuthorization = "";

	public CommonAsyncTask(AsyncCallback cb, String encodeAuthen) {
		this.mAsyncCallback = cb;
		this.encodeAuthorization = encodeAuthen;
		mTexts = new HashMap<String, String>();
		mImages = new HashMap<String, byte[]>();
	}

	void onPreExecute() {
		mAsyncCallback.preExecute();
	}

	/**
	 * Claiming the flag here means a timeout that fires after the response has arrived is dropped.
	 */
	void onPostExecute(final JSONObject jsonResult) {
		if (mReported.compareAndSet(false, true)) {
			mAsyncCallback.onSuccess(jsonResult);
		}
	}

	// onFailure, unless a result of this request was reported first.
	private void reportFailure(Exception e, String title, String detail) {
		if (mReported.compareAndSet(false, true)) {
			mAsyncCallback.onFailure(e, null, title, detail);
		}
	}

	/**
	 * The URL is taken only on the first call, so calling execute again on the same instance
	 * reuses the first URL. Each call creates its own pool.
	 */
	void execute(String url) {
		onPreExecute();
		if (mURL == null) {
			mURL = url;
		}

		// Two threads are needed because the watcher blocks on the request's future. With one
		// thread the watcher would start only after the request finished, and the timeout could
		// never fire.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		final Future<?> future = pool.submit(new AsyncRunnable());
		// タイムアウト監視
		pool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					if (mTimeOut > 0) {
						// For example, after setTimeOut(10000), a request still running at 10 s
						// causes a TimeoutException and the timeout failure. shutdownNow then
						// interrupts the request thread, and any result it reports later is
						// dropped by mReported.
						future.get(mTimeOut, TimeUnit.MILLISECONDS);
					} else {
						future.get();
					}
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					CLog.d("Running task has timed out!!");
					reportFailure(e, activity.getResources().getString(R.string.dialog_title_communication_error), activity.getResources().getString(R.string.dialog_detail_timeout));
				} finally {
					// This runs on every path. After a normal finish it only stops the pool, whose
					// idle threads would otherwise stay alive.
					pool.shutdownNow();
				}
			}
		});
	}

	public void addText(String key, String value) {
		// A repeated key replaces the earlier value. Parts are emitted in HashMap iteration order,
		// not in the order they were added.
		mTexts.put(key, value);
	}

	public void addImage(String key, byte[] data) {
		mImages.put(key, data);
	}

	public void setEncodeAuthorization(String encodeAuthorization) {
		this.encodeAuthorization = encodeAuthorization;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * The Boolean is unboxed here, so passing null throws NullPointerException.
	 */
	public void setMultipart(Boolean flag) {
		multipartFlag = flag;
	}

	/**
	 * Returns the response body for statuses 200 to 399. Otherwise it reports the failure and
	 * returns null.
	 */
	private String send(byte[] jsondata) {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		String json = null;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			connection = (HttpURLConnection) new URL(mURL).openConnection();
			// For GET, no body is written even when makePostData produced one.
			connection.setRequestMethod(protocol);

			// setDoOutput(true)をHttpURLConnectionに対して行うと,自動的にmethodがPOSTになる.
			if (protocol.equals(Protocol.POST)) {
				connection.setDoOutput(true);
				connection.setDoInput(true);
			}

			if (multipartFlag) {
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			} else {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			}

			if (!encodeAuthorization.equals("")) {
				connection.setRequestProperty("Authorization", encodeAuthorization);
			}

			if (protocol.equals(Protocol.POST)) {
				if (jsondata != null) {
					if (multipartFlag) {
						// jsondataはByteArrayなので直接byteで書き込みする．
						OutputStream output = connection.getOutputStream();
						output.write(jsondata);
						output.flush();
						output.close();
					} else {
						// jsondataはString（エンコード済み）
						OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
						// The bytes are a percent-encoded query, which is ASCII, so decoding them
						// and re-encoding as UTF-8 leaves them unchanged.
						outputStreamWriter.write(new String(jsondata));
						outputStreamWriter.flush();
						outputStreamWriter.close();
					}
				}

			}

			connection.connect();
			int statusCode = connection.getResponseCode();

			String strWWWAuthenticate = getAuthorizationCode(connection.getHeaderFields());
			mAsyncCallback.getAuthorization(strWWWAuthenticate);
			// get out Authorization code

			CLog.d("statusCode is " + statusCode);
			// 200 <= statusCode <= 399の場合は正常終了
			if (statusCode >= 200 && statusCode <= 399) {
				CLog.d("HTTPレスポンスは正常パターンです：" + statusCode);
			} else {
				CLog.d("HTTPレスポンスは異常パターンです：" + statusCode);
				// 通信エラーのアラート
				throw new StatuscodeException("\r\n(HttpStatusCode：" + statusCode + ")\r\n");
			}
			// The body is read in 10 KiB chunks until read returns -1.
			byte[] readBuffer = new byte[1024 * 10];
			inputStream = connection.getInputStream();
			int readBytes = 0;
			while ((readBytes = inputStream.read(readBuffer)) != -1) {
				byteBuffer.write(readBuffer, 0, readBytes);
			}
			// Decoded with the platform default charset.
			json = byteBuffer.toString();
		} catch (StatuscodeException e) {
			// Http通信エラー
			reportFailure(e, activity.getResources().getString(R.string.dialog_title_server_comm_error), activity.getResources().getString(R.string.dialog_detail_process_error) + e.getMessage());
		} catch (Exception e) {
			CLog.d("Exception called: " + e.getMessage());
			e.printStackTrace();
			reportFailure(e, activity.getResources().getString(R.string.dialog_title_communication_error), activity.getResources().getString(R.string.dialog_detail_process_error));
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			try {
				connection.disconnect();
			} catch (Exception e) {
			}
			try {
				byteBuffer.close();
			} catch (Exception ignored) {
			}
		}
		return json;
	}

	/**
	 * In multipart mode, each text is written as a form-data part and each image as a file part
	 * with an image/jpeg type, then the closing boundary is added. Otherwise the texts become a
	 * query: for example, a=1 and b="x y" give "a=1&b=x%20y" in HashMap order.
	 */
	private byte[] makePostData() {
		if (multipartFlag) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				// Text
				for (Map.Entry<String, String> entry : mTexts.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();

					outputStream.write(("--" + "MyBoundaryString" + "\r\n").getBytes());
					outputStream.write(("Content-Disposition: form-data;").getBytes());
					outputStream.write(("name=\"" + key + "\"" + "\r\n\r\n").getBytes());
					outputStream.write((value + "\r\n").getBytes());
				}

				// Image
				for (Map.Entry<String, byte[]> entry : mImages.entrySet()) {
					String key = entry.getKey();
					byte[] value = entry.getValue();
					String filename = "";

					// Only these two keys get a file name. Any other image key is sent with
					// filename="".
					if (key.equals("pic_kime")) {
						filename = "kime.jpg.jpg";
					} else if (key.equals("pic_simi")) {
						filename = "simi.jpg.jpg";
					}

					outputStream.write(("--" + "MyBoundaryString" + "\r\n").getBytes());
					outputStream.write(("Content-Disposition: form-data;").getBytes());
					outputStream.write(("name=\"" + key + "\";").getBytes());
					outputStream.write(("filename=\"" + filename + "\"" + "\r\n").getBytes());
					outputStream.write(("Content-Type: image/jpeg\r\n\r\n").getBytes());
					outputStream.write(value);
					outputStream.write(("\r\n").getBytes());
				}
				outputStream.write(("--" + "MyBoundaryString" + "--" + "\r\n").getBytes());
				return outputStream.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					outputStream.close();
				} catch (Exception ignored) {
				}
			}
			// Returned when writing fails. send then writes no body.
			return null;
		} else {
			String encodedQuery = "";
			Uri.Builder builder = new Uri.Builder();

			// query
			for (Map.Entry<String, String> entry : mTexts.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				builder.appendQueryParameter(key, value);
			}
			if (mTexts.size() > 0) {
				encodedQuery = builder.build().getEncodedQuery();
			}
			// With no texts this is an empty array, so a POST sends zero body bytes.
			return encodedQuery.getBytes(StandardCharsets.UTF_8);
		}

	}

	// Authorization コードを取得
	private String getAuthorizationCode(Map<String, List<String>> responseHeaders) {
		// Matches the header name with exact case. HttpURLConnection puts the status line under a
		// null key, which is why null keys are skipped. Each value is followed by a space, so
		// ["abc"] gives "abc ". The result is "" when the header is absent.
		String Authorizationvalue = "";

		for (String key : responseHeaders.keySet()) {
			if (key != null) {
				if (key.equals("Authorization")) {
					List<String> strList = responseHeaders.get(key);
					StringBuilder builder = new StringBuilder();
					for (String str : strList) {
						builder.append(str + " ");
					}

					Authorizationvalue = builder.toString();
				}
			}
		}

		return Authorizationvalue;
	}

	// タイムアウト
	public CommonAsyncTask setTimeOut(long timeout) {
		// Returns this so the call can be chained before execute.
		this.mTimeOut = timeout;
		return this;
	}

	/**
	 * Must be set before any error path runs, because the error messages are read from this
	 * activity's resources.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;

	}
}
