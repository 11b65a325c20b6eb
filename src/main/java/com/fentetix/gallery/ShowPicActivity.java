/*
 * Full-screen viewer for GalleryActivity.picBeans that opens at the "pos" extra. D-pad left and
 * right step one picture and stop any slideshow. OK or Enter toggles a slideshow that advances
 * every playTime (2000 ms) through MSG_PLAY until the last picture. Each state change sets a
 * matching icon and text, then schedules MSG_ANIMATION to fade them out a second later. Three
 * seconds after onStart a banner request runs, and a push naming this device's MAC only sets
 * GalleryActivity.ifUpdate.
 */
package com.fentetix.gallery;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import de.greenrobot.event.EventBus;
import com.fentetix.app.MyApplication;
import com.fentetix.base.BaseActivity;
import com.fentetix.data.PicBean;
import com.fentetix.data.SpreadTitleBean;
import com.fentetix.net.NetWorkUtils;
import com.fentetix.net.SimpleHttpCallBack;
import com.fentetix.net.Urls;
import com.fentetix.window.SpreadWindow;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPicActivity extends BaseActivity {
	@ViewInject(R.id.layout_big_pic)
	RelativeLayout layout_big_pic;

	@ViewInject(R.id.big_pic)
	ImageView big_pic;
	@ViewInject(R.id.big_pic_icon)
	ImageView big_pic_icon;
	@ViewInject(R.id.big_pic_tv)
	TextView big_pic_tv;

	public static final int MSG_ANIMATION = 275, MSG_PLAY = 276;
	public static final long animDelayTime = 1000, playTime = 2000;
	private BitmapUtils mUtils;
	private SpreadWindow mSpreadWindow;

	int pos;
	MessageReceiver receiver;
	/**
	 * Captured when the activity is built, so it is the list object GalleryActivity held at that
	 * moment.
	 */
	List<PicBean> picBeans = GalleryActivity.picBeans;
	/**
	 * Used by index together with playStateIcons: play() uses 1, stopPlay() 2 and playEnd() 3;
	 * index 0 is empty.
	 */
	public static final String playStateStrs[] = { "", "开始幻灯片", "结束幻灯片", "最后一张图" };
	boolean playState;
	public static final int[] playStateIcons = { R.color.nocolor, R.drawable.ic_play, R.drawable.ic_stop,
			R.drawable.ic_last };
	AlphaAnimation fade_out;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_pic);
		playState = false;
		mUtils = new BitmapUtils(this);
		ViewUtils.inject(this);
		receiver = new MessageReceiver();
		initUI();

	};

	private void initUI() {
		// Defaults to 0 when the extra is missing.
		pos = getIntent().getIntExtra("pos", 0);
		fade_out = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.alpha_hide);

		showBigPic(pos);

	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ANIMATION:
				// Fades the status hint out animDelayTime (1000 ms) after it was set.
				big_pic_icon.startAnimation(fade_out);
				big_pic_tv.startAnimation(fade_out);
				break;
			case MSG_PLAY:
				// Example with 5 pictures at pos 3: MSG_PLAY shows pos 4 and queues itself again.
				// The next MSG_PLAY sees 4 == size-1 and calls playEnd, which queues no further
				// MSG_PLAY, so the loop ends.
				if (pos < picBeans.size() - 1) {
					pos++;
					showBigPic(pos);
					sendEmptyMessageDelayed(msg.what, playTime);
				} else {
					playEnd();
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * 广告条关闭时间
	 */
	private long mOnDismissMs;
	/**
	 * Kept so onBackPressed can cancel a banner request that has not started yet.
	 */
	private Runnable mRunnable;

	/**
	 * 广告条
	 */
	private void initWindow() {
		NetWorkUtils.post("http://api.gallery.example/index.php/Api/Index/index", "Tc", "xt", new JSONObject(), new SimpleHttpCallBack() {
			@Override
			public void onFailure(String msg) {
				Log.d("GalleryActivity", msg);
			}

			@Override
			public void onSuccess(String result) {
				Log.d("GalleryActivity", result);
				SpreadTitleBean bean = MyApplication.getApplication(ShowPicActivity.this).getGson()
						.fromJson(result, SpreadTitleBean.class);
				// Only status 1 with a non-empty title builds a window, and any existing window is
				// stopped first so that one runs at a time.
				if (bean.status == 1 && !TextUtils.isEmpty(bean.data.title)) {
					if (mSpreadWindow != null) {
						mSpreadWindow.cancelAndStopTask();
					}
					mSpreadWindow = new SpreadWindow(ShowPicActivity.this, bean);
					long time = getIntent().getLongExtra("time", 0);
					// default_delay is multiplied by 1000 as seconds, minus the "time" extra in
					// ms. For example, 10 and 4000 give a 6000 ms delay.
					mSpreadWindow.showWindow(mSpreadWindow.getTask().default_delay * 1000L - time);
					mSpreadWindow.setOnShowAndDismissListener(new SpreadWindow.OnShowAndDismissListener() {
						@Override
						public void onShow(DialogInterface dialog) {

						}

						@Override
						public void onDismiss(DialogInterface dialog) {
							mOnDismissMs = System.currentTimeMillis();
						}
					});

				}
			}

		});
	}

	void showBigPic(int position) {

		// No bounds check here: callers must keep position within 0..size-1.
		mUtils.display(big_pic, picBeans.get(position).picUrl);
	}

	private void onOkKey() {
		if (playState) {
			stopPlay();
		} else {
			play();
		}
	}

	private void stopPlay() {
		// The guard makes this a no-op when not playing, so ordinary left and right browsing shows
		// no stop hint.
		if (playState) {
			playState = false;
			big_pic_icon.clearAnimation();
			big_pic_tv.clearAnimation();
			big_pic_icon.setImageResource(playStateIcons[2]);
			big_pic_tv.setText(playStateStrs[2]);

			// Removing queued MSG_PLAY halts advancing. MSG_ANIMATION is removed and queued again
			// so the fade starts a full second after this new hint.
			handler.removeMessages(MSG_PLAY);
			handler.removeMessages(MSG_ANIMATION);

			handler.sendEmptyMessageDelayed(MSG_ANIMATION, animDelayTime);

		}
	}

	private void play() {
		if (!playState) {
			playState = true;
			// clearAnimation cancels a running fade so the new icon and text appear at once.
			big_pic_icon.clearAnimation();
			big_pic_tv.clearAnimation();
			big_pic_icon.setImageResource(playStateIcons[1]);
			big_pic_tv.setText(playStateStrs[1]);

			// The first advance comes playTime (2000 ms) after the key press.
			handler.sendEmptyMessageDelayed(MSG_PLAY, playTime);
			handler.removeMessages(MSG_ANIMATION);
			handler.sendEmptyMessageDelayed(MSG_ANIMATION, animDelayTime);

		}
	}

	private void playEnd() {
		// MSG_PLAY is not removed here. Both callers already leave none queued: the MSG_PLAY
		// handler does not requeue it, and the right key calls stopPlay first.
		playState = false;

		handler.removeMessages(MSG_ANIMATION);
		big_pic_icon.clearAnimation();
		big_pic_tv.clearAnimation();
		big_pic_icon.setImageResource(playStateIcons[3]);
		big_pic_tv.setText(playStateStrs[3]);

		handler.sendEmptyMessageDelayed(MSG_ANIMATION, animDelayTime);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			stopPlay();
			// At the first picture, left only stops playback.
			if (pos > 0) {
				pos--;
				showBigPic(pos);
			}

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			stopPlay();

			if (pos < picBeans.size() - 1) {
				pos++;
				showBigPic(pos);
			} else {
				playEnd();
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			onOkKey();
		}
		// Every key, handled or not, is also passed to the superclass.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears queued play and fade messages and a pending banner runnable.
		handler.removeCallbacksAndMessages(null);
		if (mSpreadWindow != null) {
			mSpreadWindow.cancelAndStopTask();
		}
		EventBus.getDefault().post("aa");
	}

	@Override
	public void onBackPressed() {
		// 如果广告条没有显示则暂时停止查询
		if (mSpreadWindow != null) {
			// Stops the banner window's task before leaving.
			mSpreadWindow.cancelAndStopTask();
		}
		// Stops initWindow from running if the three-second delay has not passed yet.
		handler.removeCallbacks(mRunnable);

		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 延迟启动广告条
		mRunnable = new Runnable() {
			@Override
			public void run() {
				initWindow();
			}
		};
		handler.postDelayed(mRunnable, 3000);
		// 注册广播
		IntentFilter filter = new IntentFilter("com.fentetix.gallery.pic.update");
		// Registered only while started; it is unregistered in onStop.
		registerReceiver(receiver, filter, Manifest.permission.JPUSH_MESSAGE, null);

	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	class MessageReceiver extends BroadcastReceiver {

		public MessageReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// 自定义消息为msg 标签为type 参考极光推送文档 json格式数据
			try {
				// 当前推送mac
				JSONObject msgJson = new JSONObject(intent.getStringExtra("msg"));
				String mac = msgJson.optString("mac");
				if (mac.equals(Urls.MAC)) {
					// Only sets the static flag; this activity reloads nothing itself.
					GalleryActivity.ifUpdate = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
