package com.seldemex.in.expandablelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A swipable list row: the content view, with the menu laid out just past its right (or left)
 * edge. Opening scrolls the row by the menu width so the menu comes into view.
 */
public class SwipeMenuLayout extends ViewGroup implements Swipable {
    private final BaseSwipeMenuExpandableListAdapter mAdapter;
    private final View mContentView;
    private final LinearLayout mMenuView;
    final SwipeMenu mMenu;
    // 1 when the menu sits on the right, -1 on the left
    private final int mSide;
    int mGroupPosition;
    // -1 for a group row
    int mChildPosition;
    boolean mReUsable;
    private boolean mOpen;

    SwipeMenuLayout(BaseSwipeMenuExpandableListAdapter adapter, View contentView, SwipeMenu menu,
                    boolean stickRight) {
        super(contentView.getContext());
        mAdapter = adapter;
        mContentView = contentView;
        mMenu = menu;
        mSide = stickRight ? 1 : -1;
        mMenuView = new LinearLayout(getContext());
        for (int i = 0; i < menu.mItems.size(); i++) {
            SwipeMenuItem item = menu.mItems.get(i);
            ImageView itemView = new ImageView(getContext());
            itemView.setScaleType(ImageView.ScaleType.CENTER);
            itemView.setBackgroundDrawable(item.mBackground);
            itemView.setImageDrawable(item.mIcon);
            final int index = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.mListView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.mWidth,
                    LayoutParams.MATCH_PARENT));
        }
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mMenuView);
    }

    View getContentView() {
        return mContentView;
    }

    /**
     * Points the row at a (new) position and restores the open state the adapter remembers for it.
     */
    void bind(int groupPosition, int childPosition, boolean reUsable) {
        mGroupPosition = groupPosition;
        mChildPosition = childPosition;
        mReUsable = reUsable;
        mOpen = mAdapter.mOpenGroup == groupPosition && mAdapter.mOpenChild == childPosition;
        scrollTo(mOpen ? openScroll() : 0, 0);
    }

    boolean isOpen() {
        return mOpen;
    }

    /**
     * Opens the menu. The row moves straight to its open place, so no frames have to run.
     */
    public void smoothOpenMenu() {
        mOpen = true;
        mAdapter.mOpenGroup = mGroupPosition;
        mAdapter.mOpenChild = mChildPosition;
        scrollTo(openScroll(), 0);
    }

    public void smoothCloseMenu() {
        mOpen = false;
        if (mAdapter.mOpenGroup == mGroupPosition && mAdapter.mOpenChild == mChildPosition) {
            mAdapter.mOpenGroup = -1;
            mAdapter.mOpenChild = -1;
        }
        scrollTo(0, 0);
    }

    /**
     * Follows a finger that has moved dx pixels since it went down, within the menu width.
     */
    void drag(int dx) {
        int open = openScroll();
        int scroll = (mOpen ? open : 0) - dx;
        scrollTo(Math.max(Math.min(0, open), Math.min(Math.max(0, open), scroll)), 0);
    }

    /**
     * At the end of a drag the menu opens when more than half of it shows, else it closes.
     */
    void endDrag() {
        if (Math.abs(getScrollX()) * 2 > mMenuView.getWidth()) {
            smoothOpenMenu();
        } else {
            smoothCloseMenu();
        }
    }

    /**
     * Whether x, in this row's coordinates, falls on the part of the menu that shows.
     */
    boolean isOnMenu(float x) {
        return mSide > 0 ? x >= getWidth() - getScrollX() : x < -getScrollX();
    }

    private int openScroll() {
        return mSide * mMenuView.getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = mMenuView.getMeasuredWidth();
        mContentView.layout(0, 0, width, height);
        int menuLeft = mSide > 0 ? width : -menuWidth;
        mMenuView.layout(menuLeft, 0, menuLeft + menuWidth, height);
        // the menu width is known only now, so an open row takes its place here
        scrollTo(mOpen ? openScroll() : 0, 0);
    }
}
