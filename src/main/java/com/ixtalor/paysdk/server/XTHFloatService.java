/*
 * Shows a 48dp orange round button in an overlay window above other apps while the service runs.
 * onCreate builds the window parameters and the button and adds them to the WindowManager. The
 * touch listener moves those same parameters as the finger drags and pushes them back to the
 * WindowManager. A tap that never passes the touch slop falls through to the click listener, which
 * opens MenuActivity in a new task. onDestroy takes the button off the screen again.
 */
package com.ixtalor.paysdk.server;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.activity.MenuActivity;
import com.ixtalor.paysdk.util.AppUtils;

/**
 * 悬浮按钮：可拖动，点击打开用户中心。
 */
public class XTHFloatService extends Service {
    private WindowManager windowManager;
    private TextView floatButton;
    /**
     * Shared by onCreate and the drag listener: the listener changes x and y in place and hands
     * the same object back to updateViewLayout.
     */
    private WindowManager.LayoutParams params;

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int size = AppUtils.dp2px(this, 48);
        // Android 8.0 and later accept only TYPE_APPLICATION_OVERLAY for app overlays, so earlier
        // versions take TYPE_PHONE; FLAG_NOT_FOCUSABLE leaves key input to the windows underneath.
        params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With START|TOP, x and y are offsets from the top-left corner, which is what the drag
        // listener adds finger deltas to; the button starts at the left edge, 100dp down.
        params.gravity = Gravity.START | Gravity.TOP;
        params.y = AppUtils.dp2px(this, 100);

        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.parseColor("#FF8C00"));
        floatButton = new TextView(this);
        floatButton.setText("中心");
        floatButton.setTextColor(Color.WHITE);
        floatButton.setGravity(Gravity.CENTER);
        floatButton.setBackground(round);
        floatButton.setOnTouchListener(dragListener);
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XTApiFactory.getInstance().setShowMenuActivity(true);
                Intent intent = new Intent(XTHFloatService.this, MenuActivity.class);
                // The Activity is started from a Service context, so it needs the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        windowManager.addView(floatButton, params);
    }

    /**
     * 拖动时跟随手指；移动不超过点击阈值时当作点击
     */
    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        // Raw screen position of the finger and window position at ACTION_DOWN; every move is
        // measured from these, not from the previous move.
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    // Returning false lets the TextView see the press, so it can still report a
                    // click.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // Once movement passes the slop on either axis, the gesture stays a drag until
                    // it ends; with a slop of 16px, a dx of 20 moves the window 20px right of its
                    // start.
                    if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                        dragging = true;
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        windowManager.updateViewLayout(floatButton, params);
                        return true;
                    }
                    return false;
                default:
                    // For the ACTION_UP after a drag this returns true, so the TextView never sees
                    // the release and no click fires; after a plain tap it returns false and the
                    // click goes through.
                    return dragging;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatButton != null) {
            // Removing the view takes the overlay window down together with the service.
            windowManager.removeView(floatButton);
        }
    }
}
