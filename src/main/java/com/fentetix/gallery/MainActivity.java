/*
 * Start screen that, once a MAC address is known, registers it as the push alias and posts a
 * QR-code task to the handler. The handler drives the flow. Message 288 displays Urls.QRCODE if it
 * is set and posts a user-info task that reports back as 281. Message 281 opens GalleryActivity
 * and finishes once Urls.picBeans holds pictures, and 272 opens it unconditionally. The update
 * receiver is registered only between onStart and onStop, and it reschedules the user-info task
 * five seconds out when a message names this device's MAC.
 */
package com.fentetix.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.fentetix.base.BaseActivity;
import com.fentetix.net.Urls;
import com.fentetix.utils.NetWorkTask;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	static final long CHECKTIME = 1000;
	@ViewInject(R.id.ic_qrcode)
	ImageView ic_qrcode;
	MessageReceiver receiver;
	NetWorkTask.UserInfoRunnable userInfoRunn;
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 288:
				// 二维码
				if (Urls.QRCODE != null) {
					new BitmapUtils(MainActivity.this).display(ic_qrcode, Urls.QRCODE);
				}
				// The single instance is reused, so removeCallbacks in onReceive targets the same
				// object that was posted here.
				if (userInfoRunn == null) {
					userInfoRunn = new NetWorkTask.UserInfoRunnable(handler, 281, MainActivity.this);
				}

				handler.post(userInfoRunn);
				break;
			case NetWorkTask.MSG_QRCODE_FAILED:
				Toast.makeText(MainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 272:
				startActivity(new Intent(MainActivity.this, GalleryActivity.class));
				finish();
				break;
			case 281:

				// 如果拥有图片信息，则跳转到图库
				if (Urls.picBeans != null && Urls.picBeans.size() != 0) {
					Log.d("MainActivity", "Urls.picBeans:" + Urls.picBeans);
					Intent intent = new Intent(MainActivity.this, GalleryActivity.class);

					startActivity(intent);
					finish();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		receiver = new MessageReceiver();
		getData();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// 注册广播
		IntentFilter filter = new IntentFilter("com.fentetix.gallery.pic.update");
		// Requiring the JPUSH_MESSAGE permission limits senders to apps that hold it; the
		// registration is undone in onStop.
		registerReceiver(receiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}

	private void getData() {
		// getData runs once, from onCreate, so with no MAC neither the alias nor the QR request
		// happens.
		if (Urls.MAC == null) {
			Toast.makeText(this, "无法获取MAC地址，请检查网络。", Toast.LENGTH_SHORT).show();
		} else {

			// 推送-设置别名
			JPushInterface.setAlias(this, Urls.MAC.replace("-", ""), new TagAliasCallback() {
				@Override
				public void gotResult(int responseCode, String alias, Set<String> tags) {
					if (responseCode == 0) {
						Log.d("MainActivity", "设置别名成功");
					}
				}
			});

			handler.post(new NetWorkTask.QRCODERunnable(handler, 288, this));
		}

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
					// optString returns an empty string when "mac" is absent, which never equals a
					// non-null MAC.
					if (mac.equals(Urls.MAC)) {
						String type = intent.getStringExtra("type");

						// 重置查询延时
						handler.removeCallbacks(userInfoRunn);
						handler.postDelayed(userInfoRunn, 5000);

						// 绑定推送
						// 其他推送
						Toast.makeText(MainActivity.this,
								"绑定推送".equals(type) ? "设备绑定成功！" : "检测到有新的图片上传", Toast.LENGTH_SHORT).show();
						Log.d("MessageReceiver", "当前信息类型：" + type);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops every pending task and message so none runs against the finished activity.
		handler.removeCallbacksAndMessages(null);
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
}
