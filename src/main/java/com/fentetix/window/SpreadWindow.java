/*
 * Promotion dialog that advertises another app and can download and install it. It first shows a
 * title page; confirming swaps in a download page, whose button binds DownloadServer and shows
 * progress until the APK goes to the installer. While the package named by mPackageName is not
 * installed, an inner NotifyTask on the application's shared Handler reshows the dialog on a
 * timer. onShow stops that timer, and onDismiss restarts it unless the download finished. The
 * dismiss time is kept in a static field so resetDelayTime can derive the next delay from it.
 */
package com.fentetix.window;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.fentetix.app.MyApplication;
import com.fentetix.data.SpreadTitleBean;
import com.fentetix.gallery.R;
import com.fentetix.server.DownloadServer;
import com.fentetix.utils.AppUtils;
import com.fentetix.utils.DisplayUtil;

import java.io.File;

/**
 * 推广类
 * 传入context和SpreadTitleBean
 * 主要功能，显示以Dialog的策划窗，点击跳转会显示下载界面
 *
 */
public class SpreadWindow extends Dialog implements View.OnClickListener ,DialogInterface.OnShowListener,DialogInterface.OnDismissListener{
	/**
	 * Set true once the downloaded APK is handed to the installer; setInstalling can also change
	 * it.
	 */
	public boolean mIsInstalling = false;
	public boolean isInstalling(){
		return mIsInstalling;
	}

	public void setInstalling(boolean isInstalling) {
		mIsInstalling = isInstalling;
	}

	private String mTag = "SpreadWindow";
	private SpreadTitleBean mData;
	private View mTitleView;
	private View mDownloadView;
	private View mConfirm;
	private NotifyTask mTask;
	private Context mContext;
	private TextView mProgressNumber;
	private ProgressBar mProgressBar;
	private TextView mDownloadBt;
	private Handler mHandler;
	private ServiceConnection mServiceConnection;
	private DownloadServer.DownloadBind mDownloadBind;
	/**
	 * True from onServiceConnected until the service disconnects or a download callback unbinds,
	 * so unbindService is called at most once per bind.
	 */
	private boolean mIsBindServer;
	private View mWindowDownBG;
	private static SpreadWindow window;
	private static long mOnHideTime;//Cancel掉Dialog的时间
	private OnShowAndDismissListener mListener;
	private boolean mIsDownloadComplete;//是否下载完成，下载完成后不允许继续做任何更改
	/**
	 * Package whose installation both showWindow and NotifyTask check; while it is installed
	 * nothing is scheduled or shown.
	 */
	public static String mPackageName = "com.oslauncher.nme_os";

	public SpreadWindow(Context context) {
		super(context);
		init(context);
	}

	public SpreadWindow(Context context, SpreadTitleBean data) {
		super(context, R.style.settings_dialog);
		mData = data;
		// mData is assigned before init because init reads its pictures, title, time and download
		// link.
		init(context);
	}
	public NotifyTask getTask(){
		return  mTask;
	}
	private void init(Context context){
		mContext = context;
		// All delayed work here goes through this one Handler, so stop() can remove it with
		// removeCallbacks.
		mHandler = MyApplication.getApplication(context).getHandler();
		Window window = getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.x = DisplayUtil.getScreenMetrics(mContext).x;
		attributes.y = DisplayUtil.getScreenMetrics(mContext).y;
		window.setAttributes(attributes);
		// The title page and the download page are each inflated once and swapped with
		// setContentView, so their views keep state across shows.
		mTitleView = View.inflate(context,R.layout.window_spread,null);
		mConfirm = mTitleView.findViewById(R.id.confirm);
		View cancel = mTitleView.findViewById(R.id.cancel);
		BitmapUtils bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.display(mTitleView.findViewById(R.id.window_title_bg),mData.data.picture_xc);
		TextView mContent = (TextView) mTitleView.findViewById(R.id.content);
		mContent.setText(mData.data.title);
		mConfirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		setContentView(mTitleView);
		//初始化定时的Task
		mTask = new NotifyTask();
		// time is taken as seconds: a time of 20 gives delay_ms = 20 * 1000 = 20000 ms.
		mTask.default_delay = mData.data.time;
		mTask.delay_ms = mTask.default_delay * 1000;
		//初始化下载界面
		mDownloadView = View.inflate(context,R.layout.window_download,null);
		mDownloadBt = (TextView) mDownloadView.findViewById(R.id.download);
		mProgressBar = (ProgressBar) mDownloadView.findViewById(R.id.progressBar);
		mProgressNumber = (TextView) mDownloadView.findViewById(R.id.progressNumber);
		mDownloadBt.setOnClickListener(this);
		mWindowDownBG = mDownloadView.findViewById(R.id.window_download_bg);
		bitmapUtils.display(mWindowDownBG,mData.data.picture_xt);
		setOnShowListener(this);
		setOnDismissListener(this);
	}

	/**
	 * @Description: 点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.download:
				Activity activity = (Activity) mContext;
				// The download link reaches DownloadServer as the "url" extra, and
				// BIND_AUTO_CREATE creates the service if it is not running.
				Intent intent = new Intent(activity,DownloadServer.class);//这里最好先判断时候绑定过了
				intent.putExtra("url",mData.data.downlink);
				// A new connection is made on each click; once it connects, displayProgress
				// attaches the listener and starts the download.
				mServiceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						mIsBindServer = true;
						displayProgress((DownloadServer.DownloadBind)service);
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						mIsBindServer = false;
					}
				};
				activity.bindService(intent,mServiceConnection, Context.BIND_AUTO_CREATE);//绑定服务进行下载
				break;
			case  R.id.confirm:
				// Dismissing fires onDismiss, which records the hide time and restarts the timer;
				// reshowing 3000 ms later fires onShow, which stops it again.
				dismiss();
				Point screenMetrics = DisplayUtil.getScreenMetrics(mContext);
				mWindowDownBG.setLayoutParams(new FrameLayout.LayoutParams(screenMetrics.x,screenMetrics.y));
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setContentView(mDownloadView);
						show();
						mDownloadView.requestFocus();
					}
				},3000);
				break;
			case R.id.cancel:
				// cancel() also dismisses, so onDismiss schedules the next reminder.
				cancel();
				break;
		}
	}
	//点击下载的时候会进入下载的状态，显示进度，完成时候会执行安装
	private void displayProgress(DownloadServer.DownloadBind downloadBind){
		// The binder is kept with its listener attached; every view change in the callbacks is
		// posted to the Handler.
		mDownloadBind = downloadBind;
		mDownloadBind.setOnDownloadListener(new DownloadServer.OnDownloadListener() {
			@Override
			public void onProgressUpdate(final int progress) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setProgress(progress);
						mProgressNumber.setText(progress+"%");
					}
				});
			}

			@Override
			public void onStart() {
				// A new download clears the completion flag so later dismissals resume the
				// reminder timer.
				mIsDownloadComplete = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDownloadBt.setText("下载中");
						mProgressBar.setVisibility(View.VISIBLE);
						mProgressNumber.setVisibility(View.VISIBLE);
						// The button loses focus while downloading so it cannot be pressed again.
						mDownloadBt.setFocusable(false);
					}
				});
			}

			@Override
			public void onComplete(File apkFile) {
				cancel();
				showToast("下载完成");
				Log.d("NotifyTask",  "下载完成");
				// Setting this flag and calling mTask.stop() keep the dismissal and any pending
				// run from reshowing the window.
				mIsDownloadComplete = true;
				AppUtils.installApk(mContext,apkFile);
				mIsInstalling = true;
				mTask.stop();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The download page returns to its idle state, at 0% with progress hidden,
						// in case it is shown again.
						mDownloadBt.setText("立即下载");
						mDownloadBt.setFocusable(true);
						mProgressBar.setVisibility(View.INVISIBLE);
						mProgressNumber.setVisibility(View.INVISIBLE);
						mProgressNumber.setText("0%");
						mProgressBar.setProgress(0);
					}
				});
				Activity activity = (Activity) mContext;
				// Checking the flag first means unbindService runs only while the connection is
				// still bound.
				if(mIsBindServer){
					activity.unbindService(mServiceConnection);
					mIsBindServer = false;
				}
			}

			@Override
			public void onError(Exception e) {
				// On failure the button is re-enabled for a retry, and the window stays open.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDownloadBt.setClickable(true);
						mDownloadBt.setFocusable(true);
						mDownloadBt.setText("立即下载");
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				});
				if(mIsBindServer){
					((Activity) mContext).unbindService(mServiceConnection);
					mIsBindServer = false;
				}
				showToast("下载失败");
			}
		});
		mDownloadBind.start();
	}

	/**
	 * @Description: 显示窗口
	 */
	public void showWindow(){
		// A delay of 0 puts the first run on the Handler right away.
		showWindow(0);
	}

	public void showWindow(long delay){
		// Nothing is scheduled when the package is already installed or the data's tc equals
		// SpreadTitleBean.INVISIBLE.
		boolean isInstall = AppUtils.isInstallApk(mContext, mPackageName);
		if(!isInstall){
			if(SpreadTitleBean.INVISIBLE != mData.data.tc){//不可见时不显示窗口
				initTitle(); //显示窗口用
				mTask.startDelay(delay); //开始定时
			}
		}
	}
	public void delayStartTask(){
		// Waits the current delay_ms, which resetDelayTime may have changed.
		mTask.startDelay();
	}
	/**
	 * 关闭窗口并停止定时任务
	 */
	public void cancelAndStopTask(){
		// When the dialog is not showing, only the timer is stopped.
		if (isShowing()) {
			setOnDismissListener(null);//这次关闭不再由onDismiss重新定时
			cancel();
			setOnDismissListener(this);
		}
		// Clears mIsStart and removes every pending post of mTask from the shared Handler.
		mTask.stop();
	}

	public void resetDelayTime(){
		// Sets the next delay to the time since the last dismissal: dismissed at 1000 ms and
		// called at 6000 ms gives 5000 ms for startDelay(); mOnHideTime is static, so all
		// instances share it.
		mTask.delay_ms = System.currentTimeMillis()- mOnHideTime;
	}
	public class NotifyTask implements Runnable {
		/**
		 * default_delay is in seconds and delay_ms in milliseconds; init overwrites both from the
		 * data's time.
		 */
		public long default_delay = 20;
		public long delay_ms = default_delay*1000;
		private boolean mIsStart;
		@Override
		public void run() {
			Log.d("NotifyTask", "未安装");
			// Each run checks the package again, so the reminders end once it is installed.
			boolean apkIsInstalled = AppUtils.isInstallApk(mContext,mPackageName);
			if(apkIsInstalled) {//已安装则停止定时
				stop();
				Log.d(mTag, "应用已安装过");
			}else{
				// A run while the dialog is already showing neither shows nor reposts.
				if(!isShowing()){
					Log.d("NotifyTask", "show");
					if(mIsStart) {
						// Shows the title page and reposts after default_delay seconds; onShow's
						// stop() clears mIsStart and removes pending posts of this task, and
						// onDismiss later schedules the next run with delay_ms.
						show();
						initTitle();
						mHandler.postDelayed(this, default_delay * 1000);
					}
				}
			}
		}

		/**
		 * 开始周期性操作
		 */
		public void start() {
			Log.d("NotifyTask", "start");
			mIsStart = true;
			mHandler.post(this);
		}

		/**
		 * 延迟开始第一次操作
		 */
		public void startDelay() {
			Log.d("NotifyTask", "startDelay");
			mIsStart = true;
			mHandler.postDelayed(this, delay_ms);
		}
		public void startDelay(long delay) {
			mIsStart = true;
			Log.d("NotifyTask", "delay:"+(delay/1000));
			// delay is in milliseconds and logged in whole seconds, so 4500 logs as 4.
			mHandler.postDelayed(this, delay);
		}
		/**
		 * 停止周期性操作
		 */
		public void stop() {
			mIsStart = false;
			Log.d("NotifyTask", "stop");
			mHandler.removeCallbacks(this);
		}
		
		public boolean isStart(){
			return mIsStart;
		}
	}
	private void showToast(final String msg){
		// Toasts go through the shared Handler, like the other view updates.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void setOnShowAndDismissListener(OnShowAndDismissListener onShowAndDismissListener){
		mListener = onShowAndDismissListener;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The external listener is told first, then the timer stops while the window is visible.
		if(mListener!=null){
			mListener.onShow(dialog);
		}
		mTask.stop();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(mListener!=null) {
			mListener.onDismiss(dialog);
		}
		// Each dismissal records its time for resetDelayTime.
		mOnHideTime = System.currentTimeMillis();
		if(!mIsDownloadComplete){//未下载完成时继续定时
			mTask.startDelay();
		}
	}

	private void initTitle() {
		// Every reminder starts from the title page with confirm focused, even after the download
		// page was shown.
		setContentView(mTitleView);
		mConfirm.requestFocus();
	}

	/**
	 * Lets a caller watch each show and dismiss; its callbacks run before the timer is stopped or
	 * restarted.
	 */
	public interface OnShowAndDismissListener{
		public void onShow(DialogInterface dialog);
		public void onDismiss(DialogInterface dialog);
	}
}
