/*
 * Loads network images into ImageViews, either plainly through xUtils BitmapUtils or cropped to a
 * circle. The circle path downloads and decodes on a new thread and paints the bitmap through a
 * clamped shader into a square the size of its shorter side. It then posts the result to the view
 * on the main thread through the application Handler. Any failure is only logged.
 */
package com.fentetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.fentetix.app.MyApplication;

import java.io.InputStream;
import java.net.URL;

public class ImageUtils {
	public static void loadImage(ImageView imageView, String url, Context context) {
		new BitmapUtils(context).display(imageView, url);
	}

	/**
	 * 圆形头像
	 */
	public static void loadImageCircle(final ImageView imageView, final String url, Context context) {
		final MyApplication application = MyApplication.getApplication(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// For example, a 200x120 image gives a 120x120 circle. The shader draws from
					// the image's top-left corner, so the right part beyond 120 is cut off. A
					// stream that cannot be decoded gives null and ends in the logged exception.
					int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
					final Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
					new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
					application.getHandler().post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(circle);
						}
					});
				} catch (Exception e) {
					Log.d("ImageUtils", "loadImageCircle " + url + ": " + e);
				}
			}
		}).start();
	}
}
