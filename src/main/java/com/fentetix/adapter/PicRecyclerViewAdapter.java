/*
 * Binds a list of PicBean items into RecyclerView rows that show a picture loaded by URL through
 * BitmapUtils, the nickname and the time. onCreateViewHolder counts created holders.
 * onBindViewHolder compares that count with the target given to setOnItemLoadingListener and calls
 * the listener once enough holders exist. SpacesItemDecoration adds fixed gaps after each item.
 * setList only swaps the reference and does not refresh the view by itself.
 */
package com.fentetix.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.fentetix.data.PicBean;
import com.fentetix.gallery.R;

import java.util.List;

/**
 * 主页图片列表适配器
 */
public class PicRecyclerViewAdapter extends BaseRecyclerViewAdapter {
	public static final int pic_out_Width = 30;

	public List<PicBean> getList() {
		return list;
	}

	public void setList(List<PicBean> list) {
		this.list = list;
	}

	private List<PicBean> list;
	int layoutId = R.layout.pic_list_item;
	Context context;
	private final BitmapUtils mUtils;
	private int mLoadCount;
	private int mLoadingItemCount;
	private OnItemLoadingListener mLoadingListener;

	/**
	 * The list must be non-null, since getItemCount calls size() on it directly.
	 */
	public PicRecyclerViewAdapter(List<PicBean> list, Context context) {
		this.list = list;
		this.context = context;
		mUtils = new BitmapUtils(context);

	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	@Override
	public void onBindViewHolder(BaseRecyclerViewHolder viewHolder, int position) {
		ViewHolder holder = (ViewHolder) viewHolder;
		PicBean picBean = list.get(position);

		// A null or empty URL shows the loading drawable. Setting it also matters for recycled
		// holders, which would otherwise keep the previous row's image.
		if (!TextUtils.isEmpty(list.get(position).picUrl)) {
			mUtils.display(holder.pic, list.get(position).picUrl);
		} else {
			holder.pic.setImageResource(R.drawable.ic_loading);
		}

		holder.name.setText(picBean.nickName);
		holder.time.setText(picBean.time);
		// Sets the row view's id to its adapter position, so the position can be read back from
		// the view with getId().
		holder.mainView.setId(position);

		// Example: after setOnItemLoadingListener(l, 6), binds call l only once six or more
		// holders have been created. It then fires on every later bind, since nothing clears the
		// listener.
		if (mLoadingListener != null && mLoadCount <= mLoadingItemCount) {
			mLoadingListener.onLoadingComplete();
		}
	}

	public interface OnItemLoadingListener {
		void onLoadingComplete();
	}

	/**
	 * Resets the holder counter so counting starts from this registration; itemCount is the number
	 * of created holders to wait for.
	 */
	public void setOnItemLoadingListener(OnItemLoadingListener loadingListener, int itemCount) {
		mLoadCount = itemCount;
		mLoadingItemCount = 0;
		mLoadingListener = loadingListener;
	}

	@Override
	public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = View.inflate(context, layoutId, null);
		ViewHolder holder = new ViewHolder(view);
		mLoadingItemCount++;

		return holder;
	}

	public class ViewHolder extends BaseRecyclerViewHolder {
		public View mainView;
		public ImageView pic;
		public TextView name, time;

		public ViewHolder(View itemView) {
			super(itemView);
			mainView = itemView;
			// 重要属性
			mainView.setFocusable(true);
			pic = (ImageView) mainView.findViewById(R.id.pic);
			name = (TextView) mainView.findViewById(R.id.name);
			time = (TextView) mainView.findViewById(R.id.time);

		}
	}

	public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

		private int Horizontalspace;
		private int Verticalspace;

		public SpacesItemDecoration(int Horizontalspace, int Verticalspace) {
			this.Horizontalspace = Horizontalspace;
			this.Verticalspace = Verticalspace;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Only right and bottom are set, so each gap sits after an item and nothing is added
			// on its left or top.
			outRect.right = Horizontalspace;
			outRect.bottom = Verticalspace;
		}
	}
}
