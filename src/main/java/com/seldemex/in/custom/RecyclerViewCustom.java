/*
 * A RecyclerView with no behaviour of its own; each constructor passes its arguments straight to
 * RecyclerView.
 */
package com.seldemex.in.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView that the app's layouts name for their lists.
 */
public class RecyclerViewCustom extends RecyclerView {

    public RecyclerViewCustom(Context context) {
        super(context);
    }

    /**
     * Inflating the view from a layout calls this constructor with the XML attributes.
     */
    public RecyclerViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
