package com.velvevio.cacomic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One of the composer's toolbars (edit, resize, rotate, move) that StripView shows while a piece
 * is selected and hides otherwise.
 */
public class Panel extends LinearLayout {
    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
