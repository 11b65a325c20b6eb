/*
 * ImageView with public fields for callers to store the previously framed view and its last x and
 * y. The class itself never reads or writes them.
 */
package com.fentetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 焦点框：记录上一次的位置与所框的条目
 */
public class FocusImageView extends ImageView {
	public View beforeView;
	public float beforeX, beforeY;

	public FocusImageView(Context context) {
		super(context);
	}

	public FocusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
