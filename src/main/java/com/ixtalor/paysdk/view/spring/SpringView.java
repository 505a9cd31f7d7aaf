/*
 * Lays out one content child at its measured size, with header and footer Indicators parked just
 * outside the top and bottom edges, and moves all three by translation from a single offset.
 * Vertical drags are taken from the content only when it is already scrolled to the matching end,
 * and each pixel of finger movement changes the offset by half a pixel. On release past the
 * indicator's height the indicator is held in view, busy is set and the listener is called;
 * otherwise the offset animates back to zero. The host must call onFinishFreshAndLoad after the
 * work to clear busy and retract.
 */
package com.ixtalor.paysdk.view.spring;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的容器，包着一个可滚动的子View（ListView）。
 * 子View滚到顶部再往下拉出header，滚到底部再往上拉出footer，松手时超过其高度就回调。
 */
public class SpringView extends ViewGroup {

    public enum Type {
        OVERLAP, // 内容不动，header/footer盖在上面
        FOLLOW   // header/footer跟着内容一起移动
    }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    /**
     * These values index Indicator's texts, so they must match the pull, release, working order of
     * its constructor arguments.
     */
    static final int STATE_PULL = 0;
    static final int STATE_RELEASE = 1;
    static final int STATE_WORKING = 2;

    /**
     * Offset change per pixel of finger movement: a 100px drag moves the offset 50px.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final long ANIM_DURATION = 200;

    private Type type = Type.FOLLOW;
    private OnFreshListener listener;
    private Indicator header, footer;
    private final int touchSlop;

    /**
     * lastY holds the finger position at the previous move, so each move adds only the step since
     * then.
     */
    private float downX, downY, lastY;
    private boolean dragging;
    private boolean pullDown; // 拖的是header还是footer
    private boolean busy; // 正在刷新或加载，等onFinishFreshAndLoad
    private float offset; // >0 露出header，<0 露出footer
    /**
     * The current spring animation; while it runs, checkStartDrag refuses new drags.
     */
    private ValueAnimator animator;

    public SpringView(Context context) {
        this(context, null);
    }

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setType(Type type) {
        this.type = type;
        // Applies the translations again at once, so the content moves or stays according to the
        // new type.
        applyOffset();
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    public void setHeader(Indicator header) {
        // Removes any earlier header, so repeated calls leave only the newest one as a child.
        if (this.header != null) removeView(this.header);
        this.header = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFooter(Indicator footer) {
        if (this.footer != null) removeView(this.footer);
        this.footer = footer;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 刷新或加载结束，收起header/footer；没有在刷新时什么也不做。
     */
    public void onFinishFreshAndLoad() {
        if (!busy) return;
        busy = false;
        springTo(0);
    }

    /**
     * The first child that is neither indicator; header and footer may sit at any child index.
     */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) return child;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getContent();
        int width = 0, height = 0;
        if (content != null) {
            // Only the content decides this view's size: its measured size plus padding, bounded
            // by the parent's specs.
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            width = content.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            height = content.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
        // Indicators get this view's exact width and an unbounded height, so they take their
        // natural height.
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (header != null) header.measure(childWidth, childHeight);
        if (footer != null) footer.measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        View content = getContent();
        if (content != null) {
            int left = getPaddingLeft(), top = getPaddingTop();
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        // 静止时header在上边界外、footer在下边界外，被裁掉
        if (header != null) header.layout(0, -header.getMeasuredHeight(), width, 0);
        // The footer starts at the bottom edge: in an 800px-high view, a 100px footer spans 800 to
        // 900.
        if (footer != null) footer.layout(0, height, width, height + footer.getMeasuredHeight());
        // Layout resets positions, so the translations for the current offset are applied again.
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the gesture over: the child gets a cancel and later moves
                // come to onTouchEvent.
                return checkStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 子View没接住DOWN时自己接，后面的MOVE才会到这里
                onDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Reached without dragging when no child consumed the DOWN; the same start test
                // applies here.
                if (!dragging) return checkStartDrag(ev);
                float y = ev.getY();
                // While pulling down, an offset of 30 and a finger step of -80 give 30 - 40 = -10,
                // which is clamped to 0.
                float next = offset + (y - lastY) * DRAG_RATE;
                // 拖回去时停在0，不越到另一边
                setOffset(pullDown ? Math.max(0, next) : Math.min(0, next));
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only ACTION_UP may start a refresh or load; a cancel passes false and so
                    // always springs back.
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
        }
        return dragging;
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        lastY = downY;
        dragging = false;
    }

    // 纵向滑过touchSlop，且子View在这个方向已滚到头，才开始拖
    private boolean checkStartDrag(MotionEvent ev) {
        if (dragging) return true;
        // No new drag while a refresh or load is pending or the offset is still animating.
        if (busy || (animator != null && animator.isRunning())) return false;
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        // The vertical movement must pass the slop and also exceed the horizontal movement.
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) return false;
        Indicator target = dy > 0 ? header : footer;
        // Pulling down needs content that cannot scroll up (-1), pulling up needs content that
        // cannot scroll down (1); no indicator on that side means no drag.
        if (target == null || canChildScroll(dy > 0 ? -1 : 1)) return false;
        dragging = true;
        pullDown = dy > 0;
        // lastY restarts here so that the slop distance already travelled does not make the offset
        // jump.
        lastY = ev.getY();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private boolean canChildScroll(int direction) {
        View content = getContent();
        if (content == null) return false;
        if (content instanceof AbsListView) return ((AbsListView) content).canScrollList(direction);
        return content.canScrollVertically(direction);
    }

    private void release(boolean fire) {
        // Fires only when the indicator is fully shown: with a 150px header, an offset of 160
        // starts a refresh and holds at 150, while 100 springs back to 0.
        if (fire && header != null && offset > 0 && offset >= header.getHeight()) {
            busy = true;
            header.setState(STATE_WORKING);
            springTo(header.getHeight());
            // busy, the WORKING state and the spring start before the callback, so a listener that
            // calls onFinishFreshAndLoad right away still retracts.
            if (listener != null) listener.onRefresh();
        } else if (fire && footer != null && offset < 0 && -offset >= footer.getHeight()) {
            busy = true;
            footer.setState(STATE_WORKING);
            springTo(-footer.getHeight());
            if (listener != null) listener.onLoadmore();
        } else {
            springTo(0);
        }
    }

    private void springTo(float target) {
        // Cancelling the old animator first stops two animators from writing the offset; the new
        // one starts from wherever the offset is now.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Labels go back to the pull text only after a full retract with no work pending;
                // after springing to a working position they keep WORKING.
                if (offset == 0 && !busy) {
                    if (header != null) header.setState(STATE_PULL);
                    if (footer != null) footer.setState(STATE_PULL);
                }
            }
        });
        animator.start();
    }

    private void setOffset(float value) {
        offset = value;
        // Labels follow the offset only during a finger drag; animation updates leave them alone,
        // so WORKING lasts through the spring to the indicator's height.
        if (dragging) {
            if (offset > 0 && header != null) {
                header.setState(offset >= header.getHeight() ? STATE_RELEASE : STATE_PULL);
            } else if (offset < 0 && footer != null) {
                footer.setState(-offset >= footer.getHeight() ? STATE_RELEASE : STATE_PULL);
            }
        }
        applyOffset();
    }

    private void applyOffset() {
        View content = getContent();
        // In FOLLOW mode the content moves with the offset; in OVERLAP it stays put and only the
        // indicator slides over it.
        if (content != null) content.setTranslationY(type == Type.FOLLOW ? offset : 0);
        // A header laid out at -height is fully visible once the offset reaches its height; the
        // side not in use is held at 0.
        if (header != null) header.setTranslationY(offset > 0 ? offset : 0);
        if (footer != null) footer.setTranslationY(offset < 0 ? offset : 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // 直接跳到动画终点，免得停在半路
        if (animator != null) animator.end();
        super.onDetachedFromWindow();
    }

    /**
     * header/footer：一行文字加一个转圈，显示拖动状态。
     */
    public static class Indicator extends LinearLayout {
        /**
         * Labels for pull, release and working, indexed by the STATE_ constants.
         */
        private final String[] texts;
        private final TextView label;
        private final ProgressBar progress;

        public Indicator(Context context, String pull, String release, String working) {
            super(context);
            texts = new String[]{pull, release, working};
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            // At least 50dp high with 10dp of top and bottom padding; that height is the release
            // threshold SpringView compares the offset with.
            setMinimumHeight(dp(50));
            setPadding(0, dp(10), 0, dp(10));

            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            LayoutParams progressParams = new LayoutParams(dp(20), dp(20));
            progressParams.rightMargin = dp(8);
            addView(progress, progressParams);

            label = new TextView(context);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setTextColor(0xFF666666);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            setState(STATE_PULL);
        }

        void setState(int state) {
            // state must be one of the three STATE_ values, since it indexes texts directly.
            label.setText(texts[state]);
            // The spinner shows only in the working state.
            progress.setVisibility(state == STATE_WORKING ? VISIBLE : GONE);
        }

        private int dp(float value) {
            // Converts dp to pixels with the display density and truncates: 50dp at density 2.75
            // gives 137.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    getResources().getDisplayMetrics());
        }
    }
}
