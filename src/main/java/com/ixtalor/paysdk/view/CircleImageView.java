/*
 * The circle path is rebuilt on each size change. onDraw renders the normal ImageView output into
 * a saved layer, then paints the mask over it.
 */
package com.ixtalor.paysdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：照常画出drawable（任何scaleType），再把圆外的部分擦掉。
 */
public class CircleImageView extends ImageView {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DST_OUT keeps destination pixels only where the mask is not drawn, so painting the
        // outside of the circle clears it.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mask.reset();
        // Centred circle with a radius of half the shorter side: a 120x80 view gets centre (60,
        // 40) and radius 40.
        mask.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // 反向填充：画的是圆外的区域
        mask.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer confines the erase to this view's own pixels; without it DST_OUT would also
        // clear what was drawn beneath the view.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawPath(mask, maskPaint);
        canvas.restoreToCount(save);
    }
}
