/*
 * Replacement for xUtils (not served by any registry here): only what this app calls.
 * display loads the image at a URL off the main thread, then on the main thread sets it as an
 * ImageView's bitmap or another view's background. A null or failed URL leaves the view as it is.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public BitmapUtils(Context context) {
		mContext = context;
	}

	public void display(final View view, final String url) {
		if (url == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null) {
						return;
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (view instanceof ImageView) {
								((ImageView) view).setImageBitmap(bitmap);
							} else {
								view.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
							}
						}
					});
				} catch (Exception e) {
					Log.d("BitmapUtils", url + ": " + e);
				}
			}
		}).start();
	}
}
