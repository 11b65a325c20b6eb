/*
 * Sends one JSON POST per call on a new thread and returns the outcome on the main thread through
 * a shared Handler. The body wraps module, method and params. A 200 response is read whole as
 * UTF-8 and handed to onSuccess. Any other status, or any exception, becomes a message for
 * onFailure. Each call runs exactly one of the two callbacks.
 */
package com.fentetix.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetWorkUtils {
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/**
	 * 异步POST：请求体为 {"module":…, "method":…, "params":{…}}，返回的文本交给 onSuccess，出错交给 onFailure
	 */
	public static void post(final String url, final String module, final String method, final JSONObject params,
			final SimpleHttpCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				String error = null;
				try {
					JSONObject body = new JSONObject();
					body.put("module", module);
					body.put("method", method);
					body.put("params", params);
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// A non-200 response is not read; the failure text becomes, for example, "HTTP
					// 404".
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						error = "HTTP " + conn.getResponseCode();
					} else {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						// Copies the body in 4 KB chunks until read returns -1 at the end of the
						// stream.
						for (int n; (n = in.read(buffer)) != -1;) {
							bytes.write(buffer, 0, n);
						}
						in.close();
						result = bytes.toString("UTF-8");
					}
					conn.disconnect();
				} catch (Exception e) {
					error = e.toString();
				}
				// The values are copied into finals for the inner Runnable. success is non-null
				// only when the body was read, so an empty 200 body still counts as success with
				// "".
				final String success = result, failure = error;
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (success != null) {
							callBack.onSuccess(success);
						} else {
							callBack.onFailure(failure);
						}
					}
				});
			}
		}).start();
	}
}
