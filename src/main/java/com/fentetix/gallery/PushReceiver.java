/*
 * Forwards each received push as the app's own pic.update broadcast. It copies the push library's
 * message and content-type extras unchanged into msg and type, and a missing extra is passed on as
 * null.
 */
package com.fentetix.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送桥：把推送服务的自定义消息转为广播 com.fentetix.gallery.pic.update（消息为 msg，类型为 type）
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent update = new Intent("com.fentetix.gallery.pic.update");
		update.putExtra("msg", intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
		update.putExtra("type", intent.getStringExtra(JPushInterface.EXTRA_CONTENT_TYPE));
		context.sendBroadcast(update);
	}
}
