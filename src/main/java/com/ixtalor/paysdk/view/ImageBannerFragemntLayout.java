/*
 * Stacks one full-size ImageView per address and shows only the current one, fading it in. A
 * main-thread Handler turns the page every 4 seconds while there are two or more pages and the
 * view is attached. Clear horizontal swipes are taken from the pages and turned into a page change
 * on release. Plain taps reach the tapped page's click listener, which reports its index to the
 * StatusCallback.
 */
package com.ixtalor.paysdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtalor.paysdk.listener.StatusCallback;
import com.ixtalor.paysdk.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：每个图片地址一页，定时自动翻页，左右滑动也能翻页，点击回调该页的序号。
 */
public class ImageBannerFragemntLayout extends FrameLayout {

    /**
     * Milliseconds between automatic page turns.
     */
    private static final long INTERVAL = 4000;

    private final List<ImageView> pages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private StatusCallback imageClick;
    /**
     * Index of the visible page; showPage keeps it between 0 and pages.size() - 1.
     */
    private int current;
    private float downX, downY;
    private boolean swiping;

    /**
     * Reposts itself after each turn, so one post keeps the rotation going until the callback is
     * removed.
     */
    private final Runnable autoNext = new Runnable() {
        @Override
        public void run() {
            showPage(current + 1);
            handler.postDelayed(this, INTERVAL);
        }
    };

    public ImageBannerFragemntLayout(Context context) {
        this(context, null);
    }

    public ImageBannerFragemntLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setImageClick(StatusCallback imageClick) {
        this.imageClick = imageClick;
    }

    //添加轮播图，参数是图片地址
    public void addBitmaps(List<String> urls) {
        // Clears earlier pages and the timer first, so a second call replaces the banner instead
        // of adding to it; an empty list leaves no pages and no timer.
        removeBanner();
        for (int i = 0; i < urls.size(); i++) {
            // Final copy for the click listener: each page reports the position of its address in
            // the list.
            final int index = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageClick != null) imageClick.onStatusChanged(index);
                }
            });
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pages.add(imageView);
            AppUtils.loadImage(imageView, urls.get(i));
        }
        showPage(0);
        startAuto();
    }

    //移除所有轮播图并停止自动翻页
    public void removeBanner() {
        handler.removeCallbacks(autoNext);
        for (ImageView page : pages) {
            removeView(page);
        }
        pages.clear();
        current = 0;
    }

    private void showPage(int index) {
        int count = pages.size();
        if (count == 0) return;
        // Wraps in both directions: with 3 pages, index 3 gives 0 and index -1 gives (-1 + 3) % 3
        // = 2.
        current = (index % count + count) % count;
        for (int i = 0; i < count; i++) {
            pages.get(i).setVisibility(i == current ? VISIBLE : INVISIBLE);
        }
        ImageView page = pages.get(current);
        // Resetting alpha to 0 makes the new page fade in over 300ms.
        page.setAlpha(0f);
        page.animate().alpha(1f).setDuration(300).start();
    }

    private void startAuto() {
        // Removing first leaves at most one pending autoNext, whichever path calls this.
        handler.removeCallbacks(autoNext);
        if (pages.size() > 1) handler.postDelayed(autoNext, INTERVAL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Counts as a swipe only past the slop, more horizontal than vertical, and with
                // more than one page; the parent is then told not to intercept the rest of the
                // gesture.
                if (pages.size() > 1 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Once this returns true, later events go to onTouchEvent instead of the page under the
        // finger, so that page reports no click.
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When not swiping, the event got here because no page took it, so FrameLayout handles it
        // as usual.
        if (!swiping) return super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            if (action == MotionEvent.ACTION_UP) {
                // A finger ending left of its down point shows the next page, otherwise the
                // previous one; how far it travelled does not matter.
                showPage(ev.getX() < downX ? current + 1 : current - 1);
            }
            // Restarts the full 4-second wait, so no automatic turn comes right after a swipe or
            // cancel.
            startAuto();
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the rotation after reattaching, because detaching removed the pending callback.
        startAuto();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops posting while off the window so the Handler stops turning pages.
        handler.removeCallbacks(autoNext);
        super.onDetachedFromWindow();
    }
}
