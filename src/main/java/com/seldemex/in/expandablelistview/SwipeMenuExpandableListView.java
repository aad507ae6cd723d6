package com.seldemex.in.expandablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose swipable rows open a menu when swiped sideways. Only one menu is
 * open at a time: touching any other place closes it.
 */
public class SwipeMenuExpandableListView extends ExpandableListView {

    public interface OnMenuItemClickListenerForExpandable {
        /**
         * childPostion is -1 for a group row; index is the item's place in the order the creator
         * added it. Return true to leave the menu open.
         */
        boolean onMenuItemClick(int groupPostion, int childPostion, SwipeMenu menu, int index);
    }

    private static final int TOUCH_IDLE = 0;
    private static final int TOUCH_SWIPE = 1;
    // the finger moved some other way, so the list handles it
    private static final int TOUCH_OTHER = 2;
    // the touch closed a menu and is swallowed until it ends
    private static final int TOUCH_CLOSED = 3;

    SwipeMenuExpandableCreator mMenuCreator;
    // 1 sticks the menu to the row's right side, anything else to its left
    int mMenuStickTo = 1;
    private OnMenuItemClickListenerForExpandable mOnMenuItemClickListener;
    private SwipeMenuLayout mTouchView;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mTouchState = TOUCH_IDLE;

    public SwipeMenuExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuExpandableCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setmMenuStickTo(int menuStickTo) {
        mMenuStickTo = menuStickTo;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListenerForExpandable listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setAdapter(BaseSwipeMenuExpandableListAdapter adapter) {
        adapter.mListView = this;
        super.setAdapter(adapter);
    }

    /**
     * The row last touched or clicked, or null when that row does not swipe.
     */
    public SwipeMenuLayout getTouchView() {
        return mTouchView;
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        boolean keepOpen = mOnMenuItemClickListener != null && mOnMenuItemClickListener
                .onMenuItemClick(row.mGroupPosition, row.mChildPosition, row.mMenu, index);
        if (!keepOpen) {
            row.smoothCloseMenu();
        }
    }

    // closes every open row on screen except keep; true when one was closed
    private boolean closeMenus(SwipeMenuLayout keep) {
        boolean closed = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != keep && child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isOpen()) {
                ((SwipeMenuLayout) child).smoothCloseMenu();
                closed = true;
            }
        }
        return closed;
    }

    @Override
    public boolean performItemClick(View v, int position, long id) {
        // a click, even one made without a touch, sets the row getTouchView returns
        mTouchView = v instanceof SwipeMenuLayout ? (SwipeMenuLayout) v : null;
        closeMenus(mTouchView);
        return super.performItemClick(v, position, id);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_IDLE;
                View row = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                mTouchView = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
                boolean closed = closeMenus(mTouchView);
                // a touch on the open row outside its menu closes it too
                if (mTouchView != null && mTouchView.isOpen() && !mTouchView.isOnMenu(mDownX - row.getLeft())) {
                    mTouchView.smoothCloseMenu();
                    closed = true;
                }
                if (closed) {
                    mTouchState = TOUCH_CLOSED;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (mTouchState == TOUCH_IDLE && Math.max(Math.abs(dx), Math.abs(dy)) > mTouchSlop) {
                    if (mTouchView != null && Math.abs(dx) > Math.abs(dy)) {
                        mTouchState = TOUCH_SWIPE;
                        // the list and the row drop the press they started
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else {
                        mTouchState = TOUCH_OTHER;
                    }
                }
                if (mTouchState == TOUCH_SWIPE) {
                    mTouchView.drag((int) dx);
                    return true;
                }
                if (mTouchState == TOUCH_CLOSED) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int state = mTouchState;
                mTouchState = TOUCH_IDLE;
                if (state == TOUCH_SWIPE) {
                    mTouchView.endDrag();
                    return true;
                }
                if (state == TOUCH_CLOSED) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
