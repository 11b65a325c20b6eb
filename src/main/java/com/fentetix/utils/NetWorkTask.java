/*
 * Holds three Runnables. Each one, when run, sends one POST through NetWorkUtils to the gallery
 * endpoint with this device's MAC and reports to a caller's Handler on the main thread. data()
 * unwraps the server's status/msg/data reply and turns any status other than 1 into a
 * JSONException, which each callback sends to its own onFailure. Results are stored in Urls before
 * the success message goes out, so the handler can read them at once.
 */
package com.fentetix.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.fentetix.app.MyApplication;
import com.fentetix.data.PicBean;
import com.fentetix.gallery.GalleryActivity;
import com.fentetix.net.NetWorkUtils;
import com.fentetix.net.SimpleHttpCallBack;
import com.fentetix.net.Urls;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络任务：在主线程投递，请求在后台进行，结果以 what 回复给 handler
 */
public class NetWorkTask {
	/**
	 * The what used when the QR request fails; the message's obj carries the failure text.
	 */
	public static final int MSG_QRCODE_FAILED = 278;
	/**
	 * Gson needs this captured generic type to build a Map of PicBean lists rather than raw maps.
	 */
	static final Type PIC_BEANS = new TypeToken<Map<String, List<PicBean>>>() {
	}.getType();

	/**
	 * status 为1时返回 data，否则以 msg 抛出
	 */
	static Object data(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		// optInt gives 0 when status is missing or not a number, so such replies fail too. For
		// example, {"status":0,"msg":"x"} throws with the message x.
		if (json.optInt("status") != 1) {
			throw new JSONException(json.optString("msg"));
		}
		// Returns null when the reply has no data key.
		return json.opt("data");
	}

	/**
	 * JSONObject.put removes the key when the value is null. So the qrcode and userInfo calls,
	 * which pass a null pid, send only mac, and a null MAC is dropped as well.
	 */
	static JSONObject params(String pid) {
		JSONObject params = new JSONObject();
		try {
			params.put("mac", Urls.MAC);
			params.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * 获取本机的绑定二维码地址，存入 Urls.QRCODE
	 */
	public static class QRCODERunnable implements Runnable {
		private final Handler mHandler;
		private final int mWhat;

		public QRCODERunnable(Handler handler, int what, Context context) {
			mHandler = handler;
			mWhat = what;
		}

		@Override
		public void run() {
			NetWorkUtils.post(Urls.GALLERY, "Gallery", "qrcode", params(null), new SimpleHttpCallBack() {
				@Override
				public void onSuccess(String result) {
					try {
						Urls.QRCODE = (String) data(result);
						// Sent only after Urls.QRCODE is set, so the handler sees the new address.
						mHandler.sendEmptyMessage(mWhat);
					} catch (JSONException e) {
						onFailure(e.getMessage());
					}
				}

				@Override
				public void onFailure(String msg) {
					// obj carries the failure text, either from NetWorkUtils or from the server's
					// msg.
					mHandler.obtainMessage(MSG_QRCODE_FAILED, msg).sendToTarget();
				}
			});
		}
	}

	/**
	 * 查询一次本机绑定的用户及其图片，以新的 Map 存入 Urls.picBeans
	 */
	public static class UserInfoRunnable implements Runnable {
		private final Handler mHandler;
		private final int mWhat;
		private final Context mContext;

		public UserInfoRunnable(Handler handler, int what, Context context) {
			mHandler = handler;
			mWhat = what;
			mContext = context;
		}

		@Override
		public void run() {
			NetWorkUtils.post(Urls.GALLERY, "Gallery", "userInfo", params(null), new SimpleHttpCallBack() {
				@Override
				public void onSuccess(String result) {
					try {
						// Replaces Urls.picBeans with a freshly parsed map. References taken
						// earlier keep pointing at the old lists.
						Urls.picBeans = MyApplication.getApplication(mContext).getGson()
								.fromJson(data(result).toString(), PIC_BEANS);
						mHandler.sendEmptyMessage(mWhat);
					} catch (JSONException e) {
						onFailure(e.getMessage());
					}
				}

				@Override
				public void onFailure(String msg) {
					// Failures are only logged and the handler gets no message, so callers cannot
					// wait for one on failure.
					Log.d("UserInfoRunnable", msg);
				}
			});
		}
	}

	/**
	 * 删除服务器上的一张图片；成功回复 what 与其位置，失败回复 MSG_DELETE_FAILED
	 */
	public static class DeleteRunnable implements Runnable {
		private final int mPosition;
		private final PicBean mBean;
		private final Handler mHandler;
		private final int mWhat;

		public DeleteRunnable(int position, PicBean bean, Handler handler, int what) {
			mPosition = position;
			mBean = bean;
			mHandler = handler;
			mWhat = what;
		}

		@Override
		public void run() {
			// The bean's pid names the picture the server should delete.
			NetWorkUtils.post(Urls.GALLERY, "Gallery", "delete", params(mBean.pid), new SimpleHttpCallBack() {
				@Override
				public void onSuccess(String result) {
					try {
						data(result);
						// obj is the boxed position, so the handler knows which row to drop.
						mHandler.obtainMessage(mWhat, mPosition).sendToTarget();
					} catch (JSONException e) {
						onFailure(e.getMessage());
					}
				}

				@Override
				public void onFailure(String msg) {
					// Every failure, whether transport or status, sends this same what with no
					// text.
					mHandler.sendEmptyMessage(GalleryActivity.MSG_DELETE_FAILED);
				}
			});
		}
	}
}
