/*
 * Shows a full-screen spinning progress dialog and hides it again; show() is ignored while one is
 * showing, and each later show() inflates a new view and dialog. Back can cancel it, touches
 * outside cannot.
 */
package com.ixtalor.paysdk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class LoadingDialog {
  private Context context;

  public LoadingDialog(Context context) {
    this.context = context;
  }

  private Dialog dialog;

  public void show() {
    if (dialog != null && dialog.isShowing()) return;
    View v = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "xt_loading_progress_dialog"), null);
    ImageView image = (ImageView) v.findViewById(ResourceUtil.getViewId(context, "xt_iv_progress_dialog"));
    image.startAnimation(AnimationUtils.loadAnimation(context, ResourceUtil.getAnimId(context, "xt_loading_progress_anim")));

    dialog = new Dialog(context, ResourceUtil.getStyleId(context, "XtProgressRoundTheme"));
    dialog.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);

    // Clearing the field on dismiss lets the next show() build a fresh dialog; cancel() in
    // dismiss() also ends here.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        LoadingDialog.this.dialog = null;
      }
    });

    dialog.show();
  }

  public void dismiss() {
    if (dialog != null && dialog.isShowing()) {
      dialog.cancel();
    }
  }
}
