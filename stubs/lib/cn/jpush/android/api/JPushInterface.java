/*
 * Stand-in for the push service's client library (not served here): only what this app calls.
 * It sends nothing by itself: a push arrives as the custom-message broadcast below, with the
 * application's package as its category, sent by the start or a test in the push service's place.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";

	/** The alias is always accepted: the callback gets 0 and the alias. */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		callback.gotResult(0, alias, null);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
