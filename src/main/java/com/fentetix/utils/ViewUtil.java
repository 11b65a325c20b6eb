/*
 * Slides a view between two offsets over 200 ms with a TranslateAnimation. fillAfter keeps it
 * drawn at the end point, while its layout position stays the same.
 */
package com.fentetix.utils;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class ViewUtil {
	/**
	 * 焦点框从 (fromX, fromY) 移动到 (toX, toY)，停在终点
	 */
	public static void focusMove(float fromX, float fromY, float toX, float toY, View view) {
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(200);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
