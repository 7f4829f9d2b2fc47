/*
 * Dialog that reports touches outside its window to an optional listener, calling it with a null
 * view. Every event still goes on to the normal Dialog handling, so cancel-on-outside-touch
 * behaves as configured.
 */
package com.dormevan.crystal.server;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutTouchableDialog extends Dialog {
    public OutTouchableDialog(@NonNull Context context) {
        super(context);
    }

    public OutTouchableDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected View.OnClickListener clickOutsideListener;

    public void setTouchOutsideListener(View.OnClickListener clickOutsideListener) {
        this.clickOutsideListener = clickOutsideListener;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (clickOutsideListener != null && isOutOfBounds(getContext(), event)) {
            clickOutsideListener.onClick(null);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Event coordinates are relative to the dialog window, so a touch is outside when it lies
     * beyond the decor view's bounds by more than the window touch slop. Example: width 400 and
     * slop 16 make x = 417 outside and x = 410 inside.
     */
    private boolean isOutOfBounds(Context context, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
    }
}
