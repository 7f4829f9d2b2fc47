/*
 * Shows a modal password prompt as an overlay window and reports a match to a listener. The
 * constructor builds the whole dialog once, with immersive full-screen flags, a fixed pixel size,
 * a masked password field, and handlers for close, confirm and touches outside. Confirm compares
 * the entry with the configured switch password. A wrong entry shows an info toast and keeps the
 * dialog open, while a match closes it and notifies the listener. show clears the field before
 * each display.
 */
package com.dormevan.crystal.server;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevan.crystal.server.utils.CrystalUtils;
import com.dormevan.crystal.server.utils.DpsLog;

import io.reactivex.disposables.Disposable;

public class VerifyPwdDialog {
    private DpsLog log = DpsLog.getLogger(getClass());

    ImageView close;
    TextView title, sure;
    EditText password;
    OutTouchableDialog dialog;
    VerifyResultListener verifyResultListener;
    Disposable disposable;

    Context context;

    /**
     * Uses the password field's window token, so it only has an effect while that field is
     * attached to a window.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }

    public interface VerifyResultListener {
        /**
         * Called only after a correct password, and then always with true. A failed attempt or
         * closing the dialog produces no call.
         */
        void onVerifyResult(boolean result);
    }

    public VerifyPwdDialog(Context context) {
        this.context = context;

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_stuff_verify, null);
        dialog = new OutTouchableDialog(context, R.style.customDialog);
        dialog.setContentView(dialogView);
        // The back key does not close the dialog; only the close button, a correct password or
        // dismiss do.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        // From API 26, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; earlier levels
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        WindowManager.LayoutParams params = window.getAttributes();
        // The size is fixed in pixels, not dp, so its physical size changes with screen density.
        params.width = 614;
        params.height = 384;
        window.setAttributes(params);

        close = dialog.findViewById(R.id.close_btn);
        title = dialogView.findViewById(R.id.title);
        sure = dialog.findViewById(R.id.sure);
        password = dialog.findViewById(R.id.password);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());


        title.setText("密码验证");

        close.setOnClickListener(v -> {
            dialog.dismiss();
        });

        sure.setOnClickListener(v -> {
            String pwd = password.getText().toString();
            String targetPwd = CrystalUtils.getSwitchEnvPassword();
            // Exact, case-sensitive comparison. Surrounding whitespace is not trimmed. Without a
            // configured password nothing opens the switch.
            boolean result = !TextUtils.isEmpty(targetPwd) && targetPwd.equals(pwd);
            if (!result) {
                // The dialog stays open after a wrong password and the entered text is kept, so
                // the user can try again.
                ToastDialog.getInstance(CrystalServerApp.getAppContext()).info("密码错误！");
            } else {
                dialog.dismiss();
                if (verifyResultListener != null) {
                    verifyResultListener.onVerifyResult(result);
                }
            }
        });

        // Touches outside the dialog only hide the keyboard; they do not close it.
        dialog.setTouchOutsideListener(v -> {
            log.d("点击到dialog外部");
            hideKeyboard();
        });
    }

    public void setVerifyResultListener(VerifyResultListener listener) {
        // Only one listener is kept; a later call replaces it, and null turns off notification.
        verifyResultListener = listener;
    }




    public void show() {
        log.d("dialog.show");
        // Clears any earlier entry so a previous attempt is not shown again. This runs even when
        // the dialog is already showing.
        password.getText().clear();
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    public void dismiss() {
        log.d("dialog.dismiss");
        // Does nothing when the dialog is not showing.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

}
