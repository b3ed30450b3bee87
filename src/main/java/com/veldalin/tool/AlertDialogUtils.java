/*
 * Shows two kinds of holo-light alert dialogs and reports the user's choice through ClickCallBack.
 * showHintdialog lists the given items and passes the index that was tapped. showLiveHintDialog
 * fills the dialog window with the dialog_live_hint layout and reports 0 when its start view is
 * tapped.
 */
package com.veldalin.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldalin.changeim.R;
import com.veldalin.uikit.OnClickFastListener;

public class AlertDialogUtils {
    public static void showHintdialog(Context context, String[] items, final ClickCallBack clickCallBack) {
        Dialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback is called here without a null check, so callers of showHintdialog
                // must pass a non-null one. It runs before the dialog is dismissed.
                clickCallBack.clickPosition(which);
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    public static void showLiveHintDialog(final Context context, final ClickCallBack clickCallBack) {
        final Dialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        // show() comes before setContentView because an AlertDialog builds its window content when
        // first shown. Setting the layout afterwards replaces that content.
        dialog.show();
        Window win = dialog.getWindow();
        win.setContentView(R.layout.dialog_live_hint);
        TextView open = (TextView) win.findViewById(R.id.tv_start);
        open.setOnClickListener(new OnClickFastListener() {
            @Override
            public void onFastClick(View v) {

                if (clickCallBack != null) {
                    clickCallBack.clickPosition(0);
                }
                dialog.dismiss();
            }
        });
    }

    public interface ClickCallBack {
        void clickPosition(int positon);
    }
}
