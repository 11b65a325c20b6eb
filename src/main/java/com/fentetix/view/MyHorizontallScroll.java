/*
 * Horizontal scroll view that reports every key press as handled; its constructors only pass
 * through to the superclass.
 */
package com.fentetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.HorizontalScrollView;

/**
 * Description:   水平滚动的抓焦 
 */
public class MyHorizontallScroll extends HorizontalScrollView{
	public MyHorizontallScroll(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyHorizontallScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontallScroll(Context context) {
		super(context);
	}

	/** 
	* 消费所有按键事件，不让滚动控件自行处理
	*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true without calling super skips the scroll view's own key scrolling.
		return  true;
	}

	
	
	
}
