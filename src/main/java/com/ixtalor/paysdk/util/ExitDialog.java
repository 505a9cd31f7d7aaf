/*
 * Shared singleton that reacts to a server response code: 1001 opens a confirm dialog and any
 * other code shows msg as a toast. handleResponseCode must run first, since it stores the activity
 * that the confirm listener later logs out, reports to the exit callback with result code -5, and
 * finishes. The cancel button only dismisses the dialog.
 */
package com.ixtalor.paysdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTExitResult;
import com.ixtalor.paysdk.model.account.SessionModel;

public class ExitDialog {
  private static ExitDialog instance;

  public static ExitDialog getInstance() {
    if (instance == null) instance = new ExitDialog();

    return instance;
  }

  private AlertDialog alertDialog;
  private TextView cancelView;
  private TextView confirmView;
  private Activity activity;

  private void showConfirmDialog(Context context) {
    View view = View.inflate(context, ResourceUtil.getLayoutId(context, "xt_dialog_response_code_alert_confirm"), null);
    alertDialog = new AlertDialog.Builder(context)
        .setView(view)
        .create();
    alertDialog.show();

    Window dialogWindow = alertDialog.getWindow();

    WindowManager windowManager = dialogWindow.getWindowManager();
    Point point = new Point();
    windowManager.getDefaultDisplay().getSize(point);
    // Sizes follow the shorter screen side: landscape 1920x1080 gives 1080*0.7*1.1 = 831 by 648
    // pixels, portrait 1080x1920 gives 756 by 648. The edits go straight into the window's
    // attribute object after show(), and setGravity then pushes those attributes to the window.
    if (point.x >= point.y) {
      dialogWindow.getAttributes().width = (int) (point.y * 0.7f * 1.1);
      dialogWindow.getAttributes().height = (int) (point.y * 0.6f);
    } else {
      dialogWindow.getAttributes().width = (int) (point.x * 0.7f);
      dialogWindow.getAttributes().height = (int) (point.x * 0.6f);
    }
    dialogWindow.setGravity(Gravity.CENTER);

    this.confirmView = (TextView) view.findViewById(ResourceUtil.getViewId(context, "xt_alert_dialog_tv_confirm_submit"));
    this.cancelView = (TextView) view.findViewById(ResourceUtil.getViewId(context, "xt_alert_dialog_tv_confirm_cancel"));
    confirmView.setOnClickListener(confirmListener);
    cancelView.setOnClickListener(cancelListener);
  }

  /**
   * Both listeners are created once with the singleton and reused by every dialog it shows.
   */
  private View.OnClickListener cancelListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (alertDialog != null)
        alertDialog.dismiss();
    }
  };

  private View.OnClickListener confirmListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (alertDialog != null)
        alertDialog.dismiss();
      XTApiFactory.getInstance().stopFloating(activity);

      SessionModel sessionModel = SessionModel.getInstance();
      if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
        sessionModel.logout(activity);
      }

      XTExitResult exitResult = new XTExitResult();
      exitResult.mResultCode = -5;
      XTApiFactory.getInstance().getExitFromPersonInfo().onExitFinish(exitResult);
      XTApiFactory.getInstance().setShowMenuActivity(false);

      XTApiFactory.getInstance().stopFloating(activity);
      activity.finish();
    }
  };

  public void handleResponseCode(Activity activity, int resultCode, String msg) {
    this.activity = activity;
    switch (resultCode) {
      case 1001:
        // Each 1001 builds and shows a new dialog, replacing the alertDialog and button fields.
        showConfirmDialog(activity);
        break;
      default:
        ToastUtil.show(activity, msg);
        break;
    }
  }
}
