/*
 * A VideoView that ignores the layout's size constraints and measures to the width and height last
 * given to setDimensions, 0 by 0 until it is called.
 */
package com.belnorix.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewCustom extends VideoView {
    private int mForceHeight = 0;
    private int mForceWidth = 0;

    public VideoViewCustom(Context context) {
        super(context);
    }

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle) ;

    }

    public VideoViewCustom(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    /**
     * The new size applies at the next measure pass; this method does not request a layout itself.
     */
    public void setDimensions(int w, int h) {
        this.mForceHeight = h;
        this.mForceWidth = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // 複寫VideoView的onMeasure方法，強制設定VideoView的長寬
        setMeasuredDimension(mForceWidth, mForceHeight);
    }
}
