package com.seldemex.in.expandablelistview;

import android.view.View;

/**
 * A row's content view, and whether it may be handed back later as convertView.
 */
public class ContentViewWrapper {
    private final View mView;
    private final boolean mReUsable;

    public ContentViewWrapper(View view, boolean reUsable) {
        mView = view;
        mReUsable = reUsable;
    }

    public View getView() {
        return mView;
    }

    public boolean isReUsable() {
        return mReUsable;
    }
}
