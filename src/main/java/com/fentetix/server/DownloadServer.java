/*
 * Bound service that downloads the URL taken from the binding intent into the app's external files
 * directory, named by the URL's last path segment. The client sets a listener on the returned
 * binder and calls start, which runs the download on a new thread. The listener hears onStart,
 * then rising percentages, then onComplete with the file or onError. Every callback runs on that
 * download thread.
 */
package com.fentetix.server;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务：绑定时以 Intent 的 url 指定文件，start 后在后台下载到应用目录，并报告开始、进度、完成或错误
 */
public class DownloadServer extends Service {
	private String mUrl;

	@Override
	public IBinder onBind(Intent intent) {
		mUrl = intent.getStringExtra("url");
		return new DownloadBind();
	}

	public class DownloadBind extends Binder {
		private OnDownloadListener mListener;

		public void setOnDownloadListener(OnDownloadListener listener) {
			mListener = listener;
		}

		/**
		 * Call setOnDownloadListener first, because download calls the listener without a null
		 * check.
		 */
		public void start() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(mListener);
				}
			}).start();
		}
	}

	private void download(OnDownloadListener listener) {
		try {
			listener.onStart();
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + mUrl);
			}
			File file = new File(getExternalFilesDir(null), Uri.parse(mUrl).getLastPathSegment());
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int percent = 0;
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				done += n;
				// Progress is reported only when the whole percent rises and the length is known.
				// For example, 8192 of 100000 bytes gives onProgressUpdate(8), and the next 8192
				// bytes give 16. A length of -1 gives no progress at all.
				if (length > 0 && done * 100 / length > percent) {
					percent = (int) (done * 100 / length);
					listener.onProgressUpdate(percent);
				}
			}
			out.close();
			in.close();
			listener.onComplete(file);
		} catch (Exception e) {
			// Any failure reaches onError, including a non-200 status raised as an IOException.
			listener.onError(e);
		}
	}

	public interface OnDownloadListener {
		void onStart();

		void onProgressUpdate(int progress);

		void onComplete(File apkFile);

		void onError(Exception e);
	}
}
