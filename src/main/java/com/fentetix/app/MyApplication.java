/*
 * Sets up process-wide state when the app starts: one Gson, one Handler on the main looper, and
 * the Wi-Fi MAC written with dashes into Urls.MAC, which NetWorkTask sends with every request.
 */
package com.fentetix.app;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.fentetix.net.Urls;

public class MyApplication extends Application {
	private Gson mGson;
	private Handler mHandler;

	public static MyApplication getApplication(Context context) {
		// Casts the application context, so it throws ClassCastException if the running
		// Application is not a MyApplication.
		return (MyApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mGson = new Gson();
		mHandler = new Handler(Looper.getMainLooper());
		// 设备MAC地址，各字节以 - 连接；取不到时为 null
		WifiInfo info = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		// Swaps colons for dashes, for example aa:bb:cc:dd:ee:ff becomes aa-bb-cc-dd-ee-ff. A null
		// MAC stays null.
		Urls.MAC = mac == null ? null : mac.replace(':', '-');
	}

	public Gson getGson() {
		return mGson;
	}

	public Handler getHandler() {
		return mHandler;
	}
}
