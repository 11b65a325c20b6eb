/*
 * Gives adapters a holder that listens for focus and clicks on its own item view. Each event goes
 * to the single focus or click listener set on the adapter, along with the holder's current
 * position. The listener field is read when each event fires, so a listener can be set or replaced
 * at any time.
 */
package com.fentetix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表适配器基类：把每个条目的焦点和点击连同其当前位置交给监听者
 */
public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseRecyclerViewAdapter.BaseRecyclerViewHolder> {
	private OnItemFocusListener mOnItemFocusListener;
	private OnItemClickListener mOnItemClickListener;

	public void setOnItemFocusListener(OnItemFocusListener onItemFocusListener) {
		mOnItemFocusListener = onItemFocusListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public interface OnItemFocusListener {
		void onItemFocus(View view, boolean hasFocus, int position);
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder
			implements View.OnFocusChangeListener, View.OnClickListener {

		public BaseRecyclerViewHolder(View itemView) {
			super(itemView);
			itemView.setOnFocusChangeListener(this);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (mOnItemFocusListener != null) {
				// getAdapterPosition() is read per event, so the position follows inserts and
				// removals. It can be RecyclerView.NO_POSITION while a change is still pending.
				mOnItemFocusListener.onItemFocus(v, hasFocus, getAdapterPosition());
			}
		}

		@Override
		public void onClick(View v) {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(v, getAdapterPosition());
			}
		}
	}
}
