/*
 * Callback for NetWorkUtils.post: it receives either the response text or a failure message.
 */
package com.fentetix.net;

/**
 * 网络请求回调，均在主线程执行
 */
public interface SimpleHttpCallBack {
	void onSuccess(String result);

	void onFailure(String msg);
}
