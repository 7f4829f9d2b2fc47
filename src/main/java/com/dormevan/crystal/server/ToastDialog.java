/*
 * Shows short messages in a system-alert overlay window, in one of four styles that set the
 * background and icon. Each public method ignores an empty hint, restyles the single inflated view
 * and attaches it to the WindowManager. It then arms an RxJava timer that removes the view after
 * the given number of seconds. There is only one view and one timer per instance, so a new message
 * replaces the visible one and cancels the earlier timer. A shared instance is available through
 * getInstance.
 */
package com.dormevan.crystal.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormevan.crystal.server.utils.DpsLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ToastDialog {
    /**
     * Durations in seconds, since setDismissTimer counts in TimeUnit.SECONDS. All the one-argument
     * methods use SHORT.
     */
    public static final int SHORT = 3;
    public static final int LONG = 5;

    /**
     * Private style selectors for initToast; any other value keeps the previous background and
     * icon.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_INFO = 1;
    private static final int TYPE_SUCCESS = 2;
    private static final int TYPE_ERROR = 3;

    /**
     * Tracks whether dialogView is currently added to the window manager, so show and dismiss
     * never add or remove it twice.
     */
    private boolean isDialogAttached = false;

    private Context context;
    private View dialogView, emptyView;
    private LinearLayout rootView;
    private ImageView imageViewIcon;
    private TextView textViewHint;

    private WindowManager.LayoutParams params;
    private static ToastDialog instance;
    /**
     * The pending dismiss timer, replaced by each new message.
     */
    private Disposable disposable;
    private DpsLog log = DpsLog.getLogger(getClass());
    public ToastDialog(Context context) {
        // Keeps the application context, so the long-lived shared instance does not hold the
        // caller's Activity.
        this.context = context.getApplicationContext();
        initView();
    }

    /**
     * The context argument matters only on the first call; later calls return the same object
     * whatever context they pass.
     */
    public static ToastDialog getInstance(Context context) {
        if (instance == null)
            instance = new ToastDialog(context);
        return instance;
    }
    /**
     * 初始化视图
     */
    @SuppressLint("InflateParams")
    private void initView() {

        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_toast, null, false);
        rootView = dialogView.findViewById(R.id.root_view);
        imageViewIcon = dialogView.findViewById(R.id.imageview_icon);
        textViewHint = dialogView.findViewById(R.id.textview_hint);

        params = new WindowManager.LayoutParams();
        params.format = PixelFormat.RGBA_8888;
        // The view is added as a system alert window and is not focusable, so input still reaches
        // the windows below it.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.CENTER_VERTICAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // A 1x1 transparent view used only by dismiss, which adds it and removes it again with the
        // same window parameters.
        emptyView = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // These values replace the MATCH_PARENT width and height given to the constructor.
        lp.height = 1;
        lp.width = 1;
        emptyView.setLayoutParams(lp);
        emptyView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void show() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(null == wm) {
            log.e("Toast dialog show get windowManager null." );
            return;
        }
        // A view that is already attached cannot be added again, so a visible toast is first
        // removed and then re-added with its new style and text.
        if (isDialogAttached)
            dismiss();
        wm.addView(dialogView, params);
        isDialogAttached = true;
    }

    /**
     * Called by the timer on the main thread. Any exception from the window manager is caught here
     * and only logged.
     */
    private void dismiss() {
        try
        {
            if (dialogView == null) {
                return;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                log.e("Toast dialog dismiss get windowManager null." );
                return;
            }
            if (isDialogAttached) {
                isDialogAttached = false;
                wm.removeView(dialogView);
            }
            // This add-and-remove of emptyView runs on every call, even when no toast was
            // attached.
            wm.addView(emptyView, params);
            wm.removeView(emptyView);
        }
        catch(Exception e)
        {
            log.e(e);
        }
    }

    /**
     * 普通toast
     *
     * @param hint
     */
    public void normal(String hint) {
        // A null or empty hint shows nothing and leaves any current toast and its timer untouched.
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_NORMAL, hint);
        setDismissTimer(ToastDialog.SHORT);
    }

    /**
     * 成功toast
     *
     * @param hint 内容
     */
    public void success(String hint) {
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_SUCCESS, hint);
        setDismissTimer(ToastDialog.SHORT);
    }

    /**
     * 提示toast
     *
     * @param hint 提示内容
     */
    public void info(String hint) {
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_INFO, hint);
        setDismissTimer(ToastDialog.SHORT);
    }

    /**
     * 错误toast
     *
     * @param hint 错误内容
     */
    public void error(String hint) {
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_ERROR, hint);
        setDismissTimer(ToastDialog.SHORT);
    }

    /**
     * 普通toast
     *
     * @param hint     提示内容
     * @param showTime 显示的时长(秒)
     */
    public void normal(String hint, int showTime) {
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_NORMAL, hint);
        // showTime is counted in seconds.
        setDismissTimer(showTime);
    }

    /**
     * 成功toast
     *
     * @param hint 提示内容
     */
    public void success(String hint, int showTime) {
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_SUCCESS, hint);
        setDismissTimer(showTime);
    }

    /**
     * 提示toast
     *
     * @param hint     提示内容
     * @param showTime 显示的时长(秒)
     */
    public void info(String hint, int showTime) {
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_INFO, hint);
        setDismissTimer(showTime);
    }

    /**
     * 错误toast
     *
     * @param hint     提示内容
     * @param showTime 显示的时长(秒)
     */
    public void error(String hint, int showTime) {
        if (TextUtils.isEmpty(hint))
            return;
        initToast(TYPE_ERROR, hint);
        setDismissTimer(showTime);
    }

    /**
     * Applies the style for the type, sets the text, then attaches the view. The caller arms the
     * timer only after the view is showing.
     */
    private void initToast(int type, String hint) {
        switch (type) {
            case TYPE_NORMAL:
                rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_toast_normal));
                imageViewIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_info));
                break;
            case TYPE_SUCCESS:
                rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_toast_success));
                imageViewIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_success));
                break;
            case TYPE_INFO:
                rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_toast_info));
                imageViewIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_info));
                break;
            case TYPE_ERROR:
                rootView.setBackground(context.getResources().getDrawable(R.drawable.bg_toast_error));
                imageViewIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_error));
                break;
            default:
                break;
        }

        updateHint(hint);
        show();
    }

    private void setDismissTimer(int showTime) {
        // Cancels an earlier timer so it cannot close a newer toast early. For example, take a
        // 5-second toast at 0 s and a 3-second one at 4 s. Without this step the first timer fires
        // at 5 s and removes the second toast after one second; with it, the second toast stays
        // until 7 s.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Fires once after showTime seconds. observeOn moves dismiss onto the main thread, where
        // the window changes are made, and timer errors are only logged.
        disposable = Observable.timer(showTime, TimeUnit.SECONDS).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        l -> dismiss(),
                        e -> log.e(e)
                );
    }

    /**
     * The text changes in place on the same view, so no view is inflated per message.
     */
    private void updateHint(String hint) {
        if (dialogView != null && textViewHint != null) {
            textViewHint.setText(hint);
        }
    }
}
