/*
 * Update dialog that asks a server for a newer build and, if the user agrees, downloads and
 * installs it. Construction inflates the views and at once posts the version check. A reply with
 * status 1 and a number above the installed version code shows the dialog after 2 seconds;
 * otherwise the owning GalleryActivity, when there is one, continues with initWindow. The update
 * button binds DownloadServer, whose binder reports progress to an inner listener, and a finished
 * APK is installed only if its package name and signatures match the running app. Every dismissal
 * unbinds the service and hands control back to the gallery.
 */
package com.fentetix.window;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fentetix.app.MyApplication;
import com.fentetix.data.UpdateBean;
import com.fentetix.gallery.GalleryActivity;
import com.fentetix.gallery.R;
import com.fentetix.net.NetWorkUtils;
import com.fentetix.net.SimpleHttpCallBack;
import com.fentetix.server.DownloadServer;
import com.fentetix.utils.AppUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class UpdateWindow extends Dialog implements View.OnClickListener,DialogInterface.OnDismissListener {
	private Activity mActivity;
	private ProgressBar mProgressBar;
	private TextView mProgressNumber;
	private LinearLayout mLogContainer;
	private DownloadServer.DownloadBind mBind;
	private LinearLayout mBtBox;
	private LinearLayout mProgressBox;
	private Handler mHandler;
	private Gson mGson;
	private UpdateBean mData;
	private GalleryActivity mGalleryActivity;
	/**
	 * Holds bindService's result so onDismiss unbinds only after an accepted bind.
	 */
	private boolean mIsBound;
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The download starts only once the service connects, with callbacks routed to
			// OnDownloadApkListener.
			mBind = (DownloadServer.DownloadBind) service;
			mBind.setOnDownloadListener(new OnDownloadApkListener());
			mBind.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mActivity.unbindService(mConn);
		}
	};

	public UpdateWindow(Activity activity) {
		super(activity, R.style.settings_dialog);
		mActivity = activity;
		initView();
		// initView must run first, because initData's callbacks use the Handler, Gson and gallery
		// reference that initView sets.
		initData();
	}

	private void initView() {
		View view = View.inflate(mActivity, R.layout.window_update, null);
		setContentView(view);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mProgressNumber = (TextView) view.findViewById(R.id.progressNumber);
		mLogContainer = (LinearLayout) view.findViewById(R.id.log_container);
		mBtBox = (LinearLayout) view.findViewById(R.id.btBox);
		mProgressBox = (LinearLayout) view.findViewById(R.id.progressBox);
		View update = view.findViewById(R.id.update);
		update.setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		setOnDismissListener(this);
		mHandler = MyApplication.getApplication(mActivity).getHandler();
		mGson = MyApplication.getApplication(mActivity).getGson();
		// mGalleryActivity stays null for any other activity, and each gallery call below checks
		// for that.
		if (mActivity instanceof GalleryActivity) {
			mGalleryActivity = ((GalleryActivity) mActivity);
		}
	}

	/**
	 * 网络请求，检测版本信息
	 */
	private void initData() {
		NetWorkUtils.post("http://update.example/index.php/Api/Index/index", "Tc", "update", new JSONObject(), new SimpleHttpCallBack() {
			@Override
			public void onSuccess(String msg) {
				Log.d("UpdateWindow", msg);
				mData = mGson.fromJson(msg, UpdateBean.class);
				// Example: number "12" parses to 12; with installed version code 11 the dialog
				// appears, and with 12 or more initWindow runs instead.
				int versionCode = AppUtils.getVersionCode(mActivity);
				if (mData.status == 1 && Integer.parseInt(mData.data.number) > versionCode) {
					// The dialog appears 2000 ms later, and the gallery's focus is hidden while it
					// is up.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							show();
							if (mGalleryActivity != null) {
								mGalleryActivity.hideFocus();
							}
						}
					}, 2000);
				} else {
					if (mGalleryActivity != null) {
						mGalleryActivity.initWindow();
					}
				}

			}

			@Override
			public void onFailure(String error) {
				if (mGalleryActivity != null) {
					// After a failed check the gallery's focus is restored before it continues.
					mGalleryActivity.showFocus();
					mGalleryActivity.initWindow();
				}
			}
		});
	}

	/**
	 * @param v
	 * @Description: 版本更新交互
	 */
	@Override
	public void onClick(View v) {
		//下载
		if (v.getId() == R.id.update) {
			// The buttons give way to the progress row as soon as the download is requested.
			mBtBox.setVisibility(View.GONE);
			mProgressBox.setVisibility(View.VISIBLE);
			Intent i = new Intent(mActivity, DownloadServer.class);
			i.putExtra("url", mData.data.downlink);
			mIsBound = mActivity.bindService(i, mConn, Context.BIND_AUTO_CREATE);
		}else{
			// Any other clicked view, here the cancel button, closes the dialog and so triggers
			// onDismiss.
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mIsBound) {
			mActivity.unbindService(mConn);
		}
		if (mGalleryActivity != null) {
			// initWindow runs after each dismissal, whether it comes from cancel, completion or
			// error.
			mGalleryActivity.initWindow();
		}
	}

	private boolean matchesInstalledSignature(File apkFile) {
		PackageManager pm = mActivity.getPackageManager();
		String packageName = mActivity.getPackageName();
		// Reads the APK's package name and signatures without installing it; null means the file
		// could not be parsed.
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Arrays.equals needs the same signatures in the same order; a missing installed
			// package gives false through the exception.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	class OnDownloadApkListener implements DownloadServer.OnDownloadListener {
		@Override
		public void onStart() {

		}
		@Override
		public void onProgressUpdate(final int progress) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setProgress(progress);
					mProgressNumber.setText(progress + "%");
				}
			});
		}
		@Override
		public void onComplete(File apkFile) {
			// The dialog closes before installation, so onDismiss unbinds and calls initWindow.
			dismiss();
			if (matchesInstalledSignature(apkFile)) {
				AppUtils.installApk(mActivity, apkFile);
			} else {
				// A mismatched APK is reported through the same path as a download error.
				onError(new SecurityException("APK signature does not match the installed application"));
			}
		}

		@Override
		public void onError(Exception e) {
			dismiss();
			// The failure toast is posted to the shared Handler, like the progress updates.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity, "更新失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
