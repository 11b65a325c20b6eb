/*
 * Runs the main gallery screen for remote-key navigation. It builds a row of round user avatars
 * from the Urls.picBeans map and shows the clicked user's pictures in a horizontal RecyclerView. A
 * FocusImageView frame is animated over the focused picture, and a QR-code panel slides in and out
 * beside the list. MENU toggles a delete overlay on the focused picture, and OK then posts a
 * NetWorkTask delete whose result comes back through the shared Handler. A broadcast receiver
 * either schedules a data refresh (the MSG_PIC_CHANGED then MSG_CHANGED_UPDATE chain, which ends
 * in initData) or returns to MainActivity when the device is unbound.
 */
package com.fentetix.gallery;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import de.greenrobot.event.EventBus;
import com.fentetix.adapter.BaseRecyclerViewAdapter;
import com.fentetix.adapter.PicRecyclerViewAdapter;
import com.fentetix.app.MyApplication;
import com.fentetix.base.BaseActivity;
import com.fentetix.data.PicBean;
import com.fentetix.data.SpreadTitleBean;
import com.fentetix.net.NetWorkUtils;
import com.fentetix.net.SimpleHttpCallBack;
import com.fentetix.net.Urls;
import com.fentetix.utils.AppUtils;
import com.fentetix.utils.ImageUtils;
import com.fentetix.utils.NetWorkTask;
import com.fentetix.utils.ViewUtil;
import com.fentetix.view.FocusImageView;
import com.fentetix.window.SpreadWindow;
import com.fentetix.window.UpdateWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
@TargetApi(11)
public class GalleryActivity extends BaseActivity implements
        View.OnFocusChangeListener, Animator.AnimatorListener,
        BaseRecyclerViewAdapter.OnItemFocusListener,
        BaseRecyclerViewAdapter.OnItemClickListener {
    @ViewInject(R.id.tv_menu)
    TextView tv_menu;
    @ViewInject(R.id.ic_qrcode)
    ImageView ic_qrcode;
    @ViewInject(R.id.head_focus)
    ImageView head_focus;
    @ViewInject(R.id.pic_layout)
    RelativeLayout pic_layout;
    @ViewInject(R.id.tv_qrcode)
    TextView tv_qrcode;
    @ViewInject(R.id.recyclerlayout)
    RelativeLayout recyclerlayout;
    @ViewInject(R.id.focusBox)
    FocusImageView focusBox;
    @ViewInject(R.id.pic_list)
    RecyclerView recyclerView;
    @ViewInject(R.id.layout_heads)
    LinearLayout layout_heads;
    @ViewInject(R.id.layout_delete)
    RelativeLayout layout_delete;
    @ViewInject(R.id.last_info)
    RelativeLayout last_info;
    @ViewInject(R.id.delete_pd)
    ProgressBar delete_pd;
    @ViewInject(R.id.tv_saoyisao)
    ImageView tv_saoyisao;
    /**
     * Set true by onAnimationStart and false by onAnimationEnd; showQrCode ignores requests while
     * a slide animation runs.
     */
    boolean isMoving;
    /**
     * Last avatar passed to headClick; onItemFocus uses its id as the next-focus-up target, so a
     * picture can only gain focus after a head click has set this.
     */
    View headSelected;
    /**
     * True while the QR panel is in its shown position; the first 0x110 message calls showQrCode
     * with this true, so the panel starts out sliding to hidden.
     */
    boolean show = true;
    PicRecyclerViewAdapter adapter;
    MessageReceiver receiver;
    static final int MSG_ANIMATION_DELAY = 0x125;
    /**
     * Handled by posting a UserInfoRunnable that replies with MSG_CHANGED_UPDATE; senders remove
     * any pending copy and resend it with a 5 s delay, so a burst of pushes causes one refresh.
     */
    static final int MSG_PIC_CHANGED = 0x126;
    static final int MSG_DELETE_OK = 0x122;
    static final int MSG_CHANGED_UPDATE = 0x127;
    public final static int MSG_DELETE_FAILED = 0x123;
    static final int MSG_FOCUS_DELAY = 0x124;
    AlphaAnimation fade_out;
    boolean init;
    String userName;
    public static final String str_menu_1 = "按菜单键编辑";
    public static final String str_menu_2 = "按OK键删除";
    /**
     * Picture list of the current user, shared with adapters and delete code; the initData loop
     * leaves it at the last map entry iterated, and headClick replaces it on each new user.
     */
    public static List<PicBean> picBeans;
    /**
     * Target x positions for pic_layout; xShow is 0 and xHide is computed in the 0x110 handler
     * case.
     */
    float xHide, xShow;
    /**
     * Pixel margin of the head_focus ring around an avatar, applied on each side, so the ring is
     * 30 px wider and taller than the avatar.
     */
    static final int circleOut = 15;
    /**
     * When true, onItemFocus skips one focus gain and resets the flag.
     */
    public static boolean ifDelete;
    /**
     * Checked in onStart; when set, a delayed refresh is scheduled with a toast and the flag is
     * cleared.
     */
    public static boolean ifUpdate;
    /**
     * Adapter position of the focused picture, or -1 when none; reset to -1 when focus loss
     * cancels delete mode.
     */
    int itemFocusPos = -1;
    private SpreadWindow mSpreadWindow;
    /**
     * Time of the last promotion window dismissal; onItemClick passes the elapsed milliseconds to
     * ShowPicActivity as "time".
     */
    private long mDismissMs;
    /**
     * Set when DOWN moves focus from the avatars into the list, so onItemFocus moves the frame
     * after 100 ms instead of at once.
     */
    private boolean mMove2Down;
    /**
     * True until the first head click that has pictures; that click focuses item 0 when loading
     * completes, while later clicks restore itemFocusPos.
     */
    private boolean mFirstLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        // Injection fills the @ViewInject fields, so it must precede initUI, which reads them.
        ViewUtils.inject(this);
        // Created here but registered only in onStart, and only once picture data exists.
        receiver = new MessageReceiver();
        initUI();
        mFirstLoad = true;
        /** 延迟4秒检查更新 */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new UpdateWindow(GalleryActivity.this);
            }
        }, 4000);
        // Registration lets onEvent(String) receive posted strings; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * 收到事件后延迟重新显示推广窗口
     *
     * @param msg
     */
    public void onEvent(String msg) {
        if (mSpreadWindow != null) {
            // default_delay is in seconds and becomes milliseconds, so for example 30 gives 30000
            // ms.
            mSpreadWindow.showWindow(mSpreadWindow.getTask().default_delay * 1000L);
        }
    }

    public void initWindow() {
        // Posts an empty JSON body; the reply is parsed with the application Gson into a
        // SpreadTitleBean.
        NetWorkUtils.post("http://api.example/index.php/Api/Index/index", "Tc", "xt", new JSONObject(), new SimpleHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                Log.d("GalleryActivity", result);
                SpreadTitleBean bean = MyApplication.getApplication(GalleryActivity.this).getGson().fromJson(result, SpreadTitleBean.class);
                // The window appears only when status is 1, the title is non-empty and tc is not
                // INVISIBLE; any other reply leaves mSpreadWindow null.
                if (bean.status == 1 && !TextUtils.isEmpty(bean.data.title) && bean.data.tc != SpreadTitleBean.INVISIBLE) {
                    mSpreadWindow = new SpreadWindow(GalleryActivity.this, bean);
                    mSpreadWindow.showWindow();
                    // While the dialog is shown the picture frame is hidden; after it is
                    // dismissed, the dismissal time is recorded and the frame is put back.
                    mSpreadWindow.setOnShowAndDismissListener(new SpreadWindow.OnShowAndDismissListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            hideFocus();
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mDismissMs = System.currentTimeMillis();
                            showFocus();
                        }
                    });

                }
            }

            @Override
            public void onFailure(String msg) {
                Log.d("GalleryActivity", msg);
            }
        });
    }

    public void showFocus() {
        focusBox.setFocusable(true);
        View view = null;
        // If itemFocusPos is -1 or its view is scrolled off screen, the view stays null and the
        // frame remains hidden.
        if (itemFocusPos != -1) {
            view = recyclerView.getLayoutManager().findViewByPosition(itemFocusPos);
        }
        if (view != null) {
            moveFocus(view, focusBox);
        }
    }

    public void hideFocus() {
        focusBox.clearAnimation();
        focusBox.setVisibility(View.INVISIBLE);
        // Clearing beforeView makes the next moveFocus take the delayed 0x112 path, which resizes
        // and re-anchors the frame before animating.
        focusBox.beforeView = null;
    }

    @Override
    protected void onStart() {
        //重新激活
        if (mSpreadWindow != null && mSpreadWindow.isInstalling() && !AppUtils.isInstallApk(GalleryActivity.this, SpreadWindow.mPackageName)) {
            mSpreadWindow.getTask().startDelay();
            mSpreadWindow.setInstalling(false);
        }
        super.onStart();
        // The receiver is used only once the picture map is loaded, and its flag keeps
        // registration paired with unregistering in onStop.
        if (Urls.picBeans != null) {

            IntentFilter filter = new IntentFilter(
                    "com.fentetix.gallery.pic.update");
            if (!receiver.flag) {
                // Only senders that hold the JPUSH_MESSAGE permission can deliver to this
                // receiver.
                registerReceiver(receiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
                receiver.flag = true;
            }
            if (ifUpdate) {
                handler.removeMessages(MSG_PIC_CHANGED);
                handler.sendEmptyMessageDelayed(MSG_PIC_CHANGED, 5000);
                Toast.makeText(this, "检测到有新的图片上传", Toast.LENGTH_SHORT).show();
                ifUpdate = false;
            }
        }
    }

    private void initUI() {

        focusBox.clearAnimation();
        focusBox.setVisibility(View.INVISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        fade_out = (AlphaAnimation) AnimationUtils.loadAnimation(this,
                R.anim.alpha_hide);
        // With no picture data, a refresh is requested and reaches initData through
        // MSG_CHANGED_UPDATE; otherwise the avatars are built at once.
        if (Urls.picBeans == null || Urls.picBeans.size() == 0) {
           handler.sendEmptyMessage(MSG_PIC_CHANGED);
        }else {
            initData();
        }
    }

    private void initData() {
        // Clearing userName keeps headClick's same-user check from skipping the first click after
        // a rebuild.
        userName = null;
        layout_heads.removeAllViews();
        int i = 0;
        // One avatar is added per user whose list is non-empty; i counts only added views, so
        // their ids run 999, 1000 and so on without gaps.
        for (String s : Urls.picBeans.keySet()) {
            picBeans = Urls.picBeans.get(s);
            if (picBeans == null || picBeans.size() == 0) {
                continue;
            }
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setFocusable(true);
            imageView.setClickable(true);
            imageView.setOnFocusChangeListener(this);
            imageView.setOnClickListener(headClick);
            // The map key is stored as the tag, and headClick uses it to look up that user's
            // pictures.
            imageView.setTag(s);
            imageView.setId(i + 999);
            ImageUtils.loadImageCircle(imageView, picBeans.get(0).userHeadUrl, this);
            int wid = (int) getResources().getDimension(R.dimen.px68);
            int marin = (int) getResources().getDimension(R.dimen.px25);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wid, wid);
            lp.rightMargin = marin;
            layout_heads.addView(imageView, lp);
            i++;
        }
        ImageUtils.loadImage(ic_qrcode, Urls.QRCODE, this);
        // Three seconds after the avatars are built, the first one is focused and clicked, which
        // loads that user's pictures.
        if (layout_heads.getChildCount() > 0) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    View view = layout_heads.getChildAt(0);
                    view.requestFocus();
                    headClick.onClick(view);
                }
            }, 3000);

        } else {

            // With no users, an empty adapter clears the list and the frame is hidden.
            PicRecyclerViewAdapter adapter = new PicRecyclerViewAdapter(
                    new ArrayList<PicBean>(0), this);
            recyclerView.setAdapter(adapter);
            focusBox.clearAnimation();
            focusBox.beforeView = null;
            focusBox.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("NewApi")
    private void showQrCode() {
        // Requests that arrive during a slide are dropped without toggling show.
        if (!isMoving) {
            if (show) {
                move(pic_layout, xHide);
                // recyclerlayout is offset by pic_layout's width so the two panels move side by
                // side.
                move(recyclerlayout, xHide + pic_layout.getWidth());

            } else {
                // The panel is brought back only when the first picture is focused and no avatar
                // has focus.
                if (itemFocusPos != 0 || layout_heads.findFocus() != null)
                    return;
                move(pic_layout, xShow);
                move(recyclerlayout, xShow + pic_layout.getWidth());
            }
            show = !show;
        }
    }

    /**
     * Animates x over 200 ms; because this activity is the listener, isMoving tracks the
     * animation.
     */
    void move(View view, float toX) {
        float fromX = view.getX();
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "x", fromX, toX);
        anim.setDuration(200);
        anim.addListener(this);
        anim.start();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) head_focus.getLayoutParams();
            // The ring is placed relative to the avatar's parent row; for example, an avatar at x
            // 50 in a row at x 200 puts the ring at x 235.
            float x = v.getX() + layout_heads.getX() - circleOut;
            float y = v.getY() + layout_heads.getY() - circleOut;
            lp.width = v.getWidth() + circleOut * 2;
            lp.height = v.getHeight() + circleOut * 2;
            head_focus.requestLayout();
            head_focus.setX(x);
            head_focus.setY(y);
            head_focus.setVisibility(View.VISIBLE);
            // Focus on an avatar hides the picture frame so only one highlight shows.
            hideFocus();
        } else {
            head_focus.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All keys are consumed while the list is scrolling or a delete is in progress.
        if (recyclerView.getScrollState() != 0 || delete_pd.getVisibility() == View.VISIBLE) {
            return true;
        }
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT is swallowed on the first avatar; otherwise it re-shows the QR panel if
                // hidden and falls through to default handling.
                if (layout_heads.findFocus() == null
                        || !layout_heads.getChildAt(0).isFocused()) {
                    if (!show) {
                        showQrCode();
                    }
                    handled = super.onKeyDown(keyCode, event);
                }

                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // RIGHT is swallowed on the last avatar; elsewhere ifLastItem returns false unless
                // the last picture is focused, letting normal focus movement happen.
                if (layout_heads.findFocus() == null
                        || !layout_heads.getChildAt(
                        layout_heads.getChildCount() - 1).isFocused()) {
                    handled = ifLastItem();
                }

                break;
            case KeyEvent.KEYCODE_MENU:

                delete();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN from an avatar jumps to the first visible picture when the current list is
                // non-empty.
                if (layout_heads.findFocus() != null) {
                    if (picBeans.size() > 0) {
                        mMove2Down = true;
                        requestFirstFocus();
                    }
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            default:

                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @SuppressLint("NewApi")
    private void requestFirstFocus() {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Uses the first visible position rather than 0, so a scrolled list keeps its place.
        View child = manager.findViewByPosition(manager.findFirstVisibleItemPosition());
        if (child != null) {
            moveFocus(child, focusBox);
            child.requestFocus();
        }
    }

    private boolean ifLastItem() {
        boolean handled = false;
        View child = recyclerView.findFocus();
        if (child != null) {
            // Only at the last adapter position: the last_info hint is centred over the focused
            // item, faded out, and the key is consumed.
            if (itemFocusPos == adapter.getItemCount() - 1) {
                last_info.clearAnimation();
                float x = child.getX() + recyclerView.getX() + recyclerlayout.getX() + child.getWidth() / 2 - last_info.getWidth() / 2;
                float y = child.getY() + recyclerView.getY() + recyclerlayout.getY() + child.getHeight() / 2 - last_info.getHeight() / 2;
                last_info.setX(x);
                last_info.setY(y);
                if (last_info.getVisibility() != View.VISIBLE) {
                    last_info.setVisibility(View.VISIBLE);
                }
                last_info.startAnimation(fade_out);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onItemFocus(final View view, boolean hasFocus, int position) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = manager.findFirstVisibleItemPosition();
        if (hasFocus) {

            // A set ifDelete swallows exactly one focus gain without moving the frame or updating
            // itemFocusPos.
            if (ifDelete) {
                ifDelete = false;
            } else {
                if (mMove2Down) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moveFocus(view, focusBox);
                        }
                    }, 100);
                } else {
                    moveFocus(view, focusBox);
                }
                mMove2Down = false;
                itemFocusPos = position;
                // Pressing UP from any picture returns focus to the avatar that was selected.
                view.setNextFocusUpId(headSelected.getId());
            }
        } else {
            // Losing focus while the delete overlay is shown cancels delete mode.
            if (layout_delete.getVisibility() == View.VISIBLE) {
                layout_delete.setVisibility(View.GONE);
                tv_menu.setText(str_menu_1);
                itemFocusPos = -1;
            }
            // Focus leaving the first visible picture while the panel is shown triggers
            // showQrCode, which hides the panel.
            if (position == firstVisible && show) {
                showQrCode();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // In delete mode, OK shows the progress bar and posts a delete for that position, with
        // MSG_DELETE_OK given as the reply code.
        if (layout_delete.getVisibility() == View.VISIBLE) {
            delete_pd.setVisibility(View.VISIBLE);
            handler.post(new NetWorkTask.DeleteRunnable(position, picBeans.get(position),handler,MSG_DELETE_OK));
        } else {
            // Otherwise the viewer opens at the clicked position, and the promotion task is
            // stopped while it is in front.
            Intent intent = new Intent(this, ShowPicActivity.class);
            intent.putExtra("pos", position);
            intent.putExtra("time", System.currentTimeMillis() - mDismissMs);
            startActivityForResult(intent, 0);
            if (mSpreadWindow != null) {
                mSpreadWindow.getTask().stop();
            }
        }
    }

    private void delete() {
        // Works only when a picture holds focus; the overlay is sized and placed to cover that
        // picture.
        View view = recyclerView.findFocus();
        if (view != null) {
            if (layout_delete.getVisibility() == View.VISIBLE) {
                layout_delete.setVisibility(View.GONE);
                tv_menu.setText(str_menu_1);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout_delete.getLayoutParams();
                lp.width = view.getWidth();
                lp.height = view.getHeight();
                layout_delete.requestLayout();
                layout_delete.setX(view.getX() + recyclerView.getX());
                layout_delete.setY(view.getY() + recyclerView.getY());
                layout_delete.setVisibility(View.VISIBLE);
                tv_menu.setText(str_menu_2);
            }
        }
    }

    private void moveFocus(View toView, FocusImageView focusBox) {
        // The frame sits 33 px left of and above the item, and 0x112 makes it 66 px larger, so it
        // keeps a 33 px margin on every side; y uses only the list's y because the items share one
        // row.
        float toX = toView.getX() + recyclerView.getX() - 33;
        float toY = recyclerView.getY() - 33;
        // On the first placement there is no previous position, so 0x112 runs after 300 ms,
        // records the start point and calls this method again.
        if (focusBox.beforeView == null) {
            // 焦点框尚未定位，延迟后再初始化
            Message msg = new Message();
            msg.what = 0x112;
            msg.obj = toView;
            handler.sendMessageDelayed(msg, 300);
        } else {
            focusBox.setVisibility(View.VISIBLE);
            // While the list scrolls, the frame is not moved and the stored coordinates stay
            // unchanged.
            if (recyclerView.getScrollState() == 0) {
                ViewUtil.focusMove(focusBox.beforeX, focusBox.beforeY, toX, toY, focusBox);
                focusBox.beforeX = toX;
                focusBox.beforeY = toY;
            }
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent once, 300 ms after the first head click: the list height is matched to
                // pic_layout, and xHide is set to push ic_qrcode fully off screen. For example, x
                // 40 and width 200 give -240.
                case 0x110:
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                    lp.height = pic_layout.getHeight();
                    recyclerView.requestLayout();
                    xShow = 0;
                    xHide = -ic_qrcode.getX() - ic_qrcode.getWidth();
                    showQrCode();

                    pic_layout.setVisibility(View.VISIBLE);
                    recyclerlayout.setVisibility(View.VISIBLE);
                    break;
                case 0x112:
                    // With no pictures, no frame is placed.
                    if (picBeans == null || picBeans.size() <= 0) {
                        break;
                    }
                    View view = (View) msg.obj;
                    float toX = view.getX() + recyclerView.getX() - 33;
                    float toY = recyclerView.getY() - 33;
                    focusBox.beforeX = toX;
                    focusBox.beforeY = toY;
                    focusBox.beforeView = view;
                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) focusBox.getLayoutParams();
                    lp1.width = view.getWidth() + 66;
                    lp1.height = view.getHeight() + 66;
                    focusBox.requestLayout();
                    moveFocus(view, focusBox);
                    break;
                case MSG_DELETE_OK:
                    delete_pd.setVisibility(View.INVISIBLE);
                    // The reply carries the position of the deleted item.
                    int pos = (Integer) msg.obj;
                    // focusBox holds focus for a moment so focus does not jump to an arbitrary
                    // item while the row is removed.
                    focusBox.setFocusable(true);
                    focusBox.requestFocus();
                    final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // num is the deleted item's offset in the visible window; for example, pos 7
                    // with first visible 5 gives 2.
                    final int num = pos - manager.findFirstVisibleItemPosition();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (picBeans.size() == 0) {
                                focusBox.clearAnimation();
                                focusBox.beforeView = null;
                                focusBox.setVisibility(View.INVISIBLE);
                            } else {
                                LinearLayoutManager manager1 = (LinearLayoutManager) recyclerView.getLayoutManager();
                                // Refocuses the item at the same visible offset, or the one before
                                // it when the deleted item was the last one.
                                int position = manager1.findFirstVisibleItemPosition() + num;
                                View child = manager1.findViewByPosition(position);
                                if (child != null) {
                                    child.requestFocus();
                                } else {
                                    child = manager1.findViewByPosition(position - 1);
                                    if (child != null) {
                                        child.requestFocus();
                                    }
                                }
                                focusBox.setFocusable(false);
                            }
                        }

                    }, 500);

                    // The list and adapter are updated at once, before the 500 ms runnable reads
                    // the list size.
                    picBeans.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    Toast.makeText(GalleryActivity.this, "图片删除成功", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_DELETE_FAILED:
                    delete_pd.setVisibility(View.INVISIBLE);
                    Toast.makeText(GalleryActivity.this, "图片删除失败",
                            Toast.LENGTH_LONG).show();
                    break;
                case MSG_FOCUS_DELAY:
                    View view1 = (View) msg.obj;
                    view1.requestFocus();
                    break;
                case MSG_PIC_CHANGED:
                    // The runnable is handed this handler and MSG_CHANGED_UPDATE as its reply
                    // code.
                    post(new NetWorkTask.UserInfoRunnable(this, MSG_CHANGED_UPDATE,
                            GalleryActivity.this));
                    break;
                case MSG_CHANGED_UPDATE:
                    // The old list is emptied and the frame hidden before initData rebuilds the
                    // avatars.
                    if (picBeans != null) {
                        picBeans.clear();
                    }
                    hideFocus();
                    initData();
                    break;
            }
        }
    };
    View.OnClickListener headClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // headSelected is updated even when the same user is clicked again, so the UP target
            // stays current.
            headSelected = v;
            String user = (String) v.getTag();
            // Clicking the user already shown does nothing more.
            if (user.equals(userName))
                return;
            userName = user;
            List<PicBean> beans = Urls.picBeans.get(user);
            if (beans != null && beans.size() > 0) {
                picBeans = beans;
                adapter = new PicRecyclerViewAdapter(picBeans,
                        GalleryActivity.this);
                adapter.setOnItemFocusListener(GalleryActivity.this);
                adapter.setOnItemClickListener(GalleryActivity.this);
                recyclerView.setAdapter(adapter);
                // Later clicks refocus the itemFocusPos child after 100 ms so the list has time to
                // lay out.
                if (!mFirstLoad) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            View view = null;
                            if (itemFocusPos != -1) {
                                view = recyclerView.getLayoutManager()
                                        .getChildAt(itemFocusPos);
                            }
                            if (view != null) {
                                view.requestFocus();
                            }
                        }
                    }, 100);

                } else {
                    // The first load waits until the first min(size, 4) items finish loading, for
                    // example 3 for three pictures, and then focuses the first child.
                    adapter.setOnItemLoadingListener(new PicRecyclerViewAdapter.OnItemLoadingListener() {
                        @Override
                        public void onLoadingComplete() {
                            View view = recyclerView.getLayoutManager().getChildAt(0);
                            if (view != null) {
                                view.requestFocus();
                            }
                        }
                    }, beans.size() <= 4 ? beans.size() : 4);
                }
                mFirstLoad = false;
            }
            // The 0x110 layout step runs only once, after the first click.
            if (!init) {
                init = true;
                handler.sendEmptyMessageDelayed(0x110, 300);
            }
        }
    };

    @Override
    public void onAnimationStart(Animator animation) {
        isMoving = true;

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        isMoving = false;

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    class MessageReceiver extends BroadcastReceiver {
        /**
         * Records whether the receiver is registered, so onStart and onStop register and
         * unregister it in pairs.
         */
        public boolean flag;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The "msg" extra must be JSON whose "mac" matches Urls.MAC; other payloads are
                // ignored, and malformed JSON is only logged.
                String mac = new JSONObject(intent.getStringExtra("msg"))
                        .optString("mac");
                if (mac.equals(Urls.MAC)) {
                    String type = intent.getStringExtra("type");
                    Log.d("MessageReceiver", type);
                    // An upload push schedules the debounced 5 s refresh; an unbind push opens
                    // MainActivity and closes this screen.
                    if ("上传图片推送".equals(type)) {
                        handler.removeMessages(MSG_PIC_CHANGED);
                        handler.sendEmptyMessageDelayed(MSG_PIC_CHANGED, 5000);
                        Toast.makeText(GalleryActivity.this, "检测到有新的图片上传",
                                Toast.LENGTH_SHORT).show();
                    } else if ("解绑推送".equals(type)) {

                        startActivity(new Intent(GalleryActivity.this,
                                MainActivity.class));
                        Toast.makeText(GalleryActivity.this, "设备解绑!",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver.flag) {
            unregisterReceiver(receiver);
            receiver.flag = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (mSpreadWindow != null) {
            mSpreadWindow.cancelAndStopTask();
            mSpreadWindow.resetDelayTime();
        }
        // Dropping all pending messages and runnables keeps delayed steps from touching views
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports lifecycle to the push library, paired with the call in onPause.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

}
