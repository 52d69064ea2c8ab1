/*
 * Lazily created singleton that builds two AlertDialogs: a mobile-data warning that is shown at
 * once, and a rating prompt returned unshown for the caller to display. Both use the context
 * passed in, which must be able to host a window, such as an Activity.
 */
package com.tortemex.pandastory.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.tortemex.pandastory.R;

/**
 * Builds the app's confirmation dialogs.
 */
public class DialogHelper {
    private static DialogHelper instance;

    private DialogHelper() {
    }

    /**
     * Synchronized so that two threads cannot create two instances.
     */
    public static synchronized DialogHelper getInstance() {
        if (instance == null) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * Asks before downloading over mobile data; the positive button runs the listener.
     */
    public void showWifiChangeDialog(Context context, DialogInterface.OnClickListener listener) {
        // Cancel has a null listener and only closes the dialog; the caller's listener runs only
        // from the positive button.
        new AlertDialog.Builder(context)
                .setTitle(R.string.toast_title)
                .setMessage("当前正在使用移动网络，继续下载将消耗手机流量，是否继续？")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("继续下载", listener)
                .show();
    }

    /**
     * Builds (does not show) the rating dialog; the positive button calls the callback.
     */
    public Dialog createEvaluationDialog(Context context, final Handler.Callback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.toast_title)
                .setMessage("喜欢这个应用吗？去给我们评个分吧！")
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("去评分", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null callback makes the positive button just close the dialog.
                        if (callback != null) {
                            // The callback gets an empty pooled Message; it carries no data, only
                            // the fact that the user chose to rate.
                            callback.handleMessage(Message.obtain());
                        }
                    }
                })
                .create();
    }
}
