/*
 * Both constructors remove the button drawable and centre the content; the one-argument
 * constructor passes null attributes to the other.
 */
package com.ixtalor.paysdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * 标签栏按钮：不画单选圆圈，文字居中，设了drawableTop时图标在文字上方。
 */
public class MCenterRadioButton extends RadioButton {

    public MCenterRadioButton(Context context) {
        this(context, null);
    }

    public MCenterRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
    }
}
