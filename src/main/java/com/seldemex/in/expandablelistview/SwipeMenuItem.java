package com.seldemex.in.expandablelistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, a width in pixels and an icon.
 */
public class SwipeMenuItem {
    private final Context mContext;
    Drawable mBackground;
    int mWidth;
    Drawable mIcon;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIcon(int resId) {
        mIcon = mContext.getResources().getDrawable(resId);
    }
}
