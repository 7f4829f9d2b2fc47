/*
 * Holds one reusable, non-cancelable overlay dialog built on the application context, so it can
 * appear with no activity in front. getInstance creates it on first call. setTitle, setMessage and
 * setSureMessage write straight into the views and return the same object for chaining, and show
 * displays the dialog only if it is not already visible. The confirm button dismisses it, after
 * which the same instance can be filled and shown again.
 */
package com.dormevan.crystal.server;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class HintDialog {

    Context context;

    String title;
    String message;
    String sureMessage;
    TextView tv_title;
    TextView tv_message;
    Button btn_sure;

    Dialog dialog;

    /**
     * Shared by all callers. The constructor reads CrystalServerApp.getAppContext, so the first
     * call needs the application's onCreate to have run.
     */
    static HintDialog instance;

    public static HintDialog getInstance() {
        if (instance == null) {
            instance = new HintDialog();
        }
        return instance;
    }

    private HintDialog() {
        context = CrystalServerApp.getAppContext();
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_hint, null);
        dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);
        // An application context has no activity window to attach to, so the window gets an
        // overlay type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Hides the status and navigation bars while the dialog is on screen.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
        WindowManager.LayoutParams alertDialogParams = dialog.getWindow().getAttributes();
        alertDialogParams.width = 519;
        alertDialogParams.height = 280;

        btn_sure=contentView.findViewById(R.id.sureBtn);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_title=contentView.findViewById(R.id.title);
        tv_message=contentView.findViewById(R.id.message);
    }

    public HintDialog setTitle(String title) {
        this.title = title;
        // Null and empty both set "", so text from an earlier use of the shared dialog does not
        // stay visible.
        if (TextUtils.isEmpty(title)) {
            tv_title.setText("");
        } else {
            tv_title.setText(title);
        }
        return this;
    }

    public HintDialog setMessage(String message) {
        this.message = message;
        if (TextUtils.isEmpty(message)) {
            tv_message.setText("");
        } else {
            tv_message.setText(message);
        }
        return this;
    }

    public HintDialog setSureMessage(String sureMessage) {
        this.sureMessage = sureMessage;
        if (TextUtils.isEmpty(sureMessage)) {
            btn_sure.setText("");
        } else {
            btn_sure.setText(sureMessage);
        }
        return this;
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) dialog.show();
    }

}
