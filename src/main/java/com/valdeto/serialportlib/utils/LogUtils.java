/*
 * Wraps Android logging and toasts behind the isShow switch and builds non-cancellable alert
 * dialogs that report button clicks to one static OnDialogButtonClick listener. Register the
 * listener with setOnDialogButtonClick before the user can click. Because the listener is shared,
 * a newly registered one also receives clicks from dialogs already showing. In every dialog the
 * negative button reports as left and the positive button as right.
 */
package com.valdeto.serialportlib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {
    /**
     * Mutable at runtime: false silences every log and toast method here, but not the dialogs.
     */
    public static boolean isShow = true;

    public static void e(String TAG, String msg) {
        if (isShow)
            Log.e(TAG, msg);
    }


    /**
     * Uses the runtime class, so a subclass instance reports the subclass name.
     */
    public static String getClassName(Object object) {
        return object.getClass().getSimpleName();
    }

    public static void w(String TAG, String msg) {
        if (isShow)
            Log.w(TAG, msg);
    }

    public static void i(String TAG, String msg) {
        if (isShow)
            Log.i(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        if (isShow)
            Log.d(TAG, msg);
    }

    public static void toast(Context context, String msg) {
        if (isShow) {
            // Uses Toast.LENGTH_SHORT, and the overload rechecks isShow so direct calls to it are
            // gated too.
            toast(context, msg, Toast.LENGTH_SHORT);
        }
    }

    public static void toast(Context context, String msg, int duration) {
        if (isShow) {
            Toast.makeText(context, msg, duration).show();
        }
    }


    /**
     * Stored statically and read at click time, so passing null stops callbacks even for dialogs
     * already on screen.
     */
    public static void setOnDialogButtonClick(OnDialogButtonClick onDialogButtonClick) {
        mOnDialogButtonClick = onDialogButtonClick;
    }

    private static OnDialogButtonClick mOnDialogButtonClick;

    /**
     * 只有确定按钮
     *
     * @param context
     * @param title   标题内容
     * @param msg     对话框内容
     * @param okBtn   按钮内容
     */
    public static void showDialog(Context context, String title, String msg, String okBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context); // 每次用当前界面新建，不沿用上次的按钮和图标
        // setCancelable(false) blocks the back key and outside taps, leaving the button as the
        // user's way to close the dialog.
        AlertDialog alertDialog = builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(okBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnDialogButtonClick != null) {
                            mOnDialogButtonClick.onLeftButtonClick(dialog);
                        }

                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * 有自定义图标的提示框
     *
     * @param context
     * @param title   提示框标题
     * @param msg     提示框内容
     * @param okBtn   按钮内容
     * @param icon    图标
     */
    public static void showDialog(Context context, String title, String msg, String okBtn, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context); // 每次用当前界面新建，不沿用上次的按钮和图标
        // icon is a drawable resource id given to setIcon.
        AlertDialog alertDialog = builder.setTitle(title)
                .setIcon(icon)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(okBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnDialogButtonClick != null) {
                            // Uses the same left callback as the one-button dialog, so the
                            // listener cannot tell these two kinds of dialog apart.
                            mOnDialogButtonClick.onLeftButtonClick(dialog);
                        }
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * @param context
     * @param title   标题内容
     * @param msg     对话框内容
     * @param okBtn   按钮内容
     */
    public static void showDialog(Context context, String title, String msg, String okBtn, String cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context); // 每次用当前界面新建，不沿用上次的按钮和图标
        // okBtn labels the negative button, which reports as left, and cancel labels the positive
        // button, which reports as right.
        AlertDialog alertDialog = builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(okBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnDialogButtonClick != null) {
                            mOnDialogButtonClick.onLeftButtonClick(dialog);
                        }

                    }
                })
                .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnDialogButtonClick != null) {
                            mOnDialogButtonClick.onRightButtonClick(dialog);
                        }
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Both methods must be implemented even when only one-button dialogs are shown, since those
     * call just onLeftButtonClick.
     */
    public interface OnDialogButtonClick {
        void onLeftButtonClick(DialogInterface dialog);

        void onRightButtonClick(DialogInterface dialog);
    }
}
