package com.seldemex.in.expandablelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Adapter for a SwipeMenuExpandableListView. Subclasses give the plain row views; rows they
 * call swipable are wrapped in a SwipeMenuLayout whose menu the list's creator fills.
 */
public abstract class BaseSwipeMenuExpandableListAdapter extends BaseExpandableListAdapter {
    SwipeMenuExpandableListView mListView;
    // the row whose menu is open; child -1 means a group row
    int mOpenGroup = -1;
    int mOpenChild = -1;

    public abstract ContentViewWrapper getGroupViewAndReUsable(int groupPosition, boolean isExpanded,
                                                               View convertView, ViewGroup parent);

    public abstract ContentViewWrapper getChildViewAndReUsable(int groupPosition, int childPosition,
                                                               boolean isLastChild, View convertView,
                                                               ViewGroup parent);

    public abstract boolean isGroupSwipable(int groupPosition);

    public abstract boolean isChildSwipable(int groupPosition, int childPosition);

    /**
     * Pass true when the rows keep their positions, so an open menu stays open on the rebuilt
     * row. False forgets it and every row comes back closed.
     */
    public void notifyDataSetChanged(boolean keepOpenMenu) {
        if (!keepOpenMenu) {
            mOpenGroup = -1;
            mOpenChild = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ContentViewWrapper wrapper = getGroupViewAndReUsable(groupPosition, isExpanded,
                contentOf(convertView), parent);
        return wrap(wrapper, convertView, isGroupSwipable(groupPosition), groupPosition, -1);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ContentViewWrapper wrapper = getChildViewAndReUsable(groupPosition, childPosition, isLastChild,
                contentOf(convertView), parent);
        return wrap(wrapper, convertView, isChildSwipable(groupPosition, childPosition),
                groupPosition, childPosition);
    }

    // a wrapped row hands its content back only when that content was marked reusable
    private static View contentOf(View convertView) {
        if (!(convertView instanceof SwipeMenuLayout)) {
            return convertView;
        }
        SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
        return layout.mReUsable ? layout.getContentView() : null;
    }

    private View wrap(ContentViewWrapper wrapper, View convertView, boolean swipable,
                      int groupPosition, int childPosition) {
        View content = wrapper.getView();
        SwipeMenuLayout layout;
        if (swipable && convertView instanceof SwipeMenuLayout
                && ((SwipeMenuLayout) convertView).getContentView() == content) {
            layout = (SwipeMenuLayout) convertView;
        } else {
            // a reused content view may still sit in its old row
            if (content.getParent() instanceof SwipeMenuLayout) {
                ((SwipeMenuLayout) content.getParent()).removeView(content);
            }
            if (!swipable) {
                return content;
            }
            SwipeMenu menu = new SwipeMenu();
            SwipeMenuExpandableCreator creator = mListView.mMenuCreator;
            if (creator != null) {
                if (childPosition < 0) {
                    creator.createGroup(menu);
                } else {
                    creator.createChild(menu);
                }
            }
            layout = new SwipeMenuLayout(this, content, menu, mListView.mMenuStickTo == 1);
        }
        layout.bind(groupPosition, childPosition, wrapper.isReUsable());
        return layout;
    }
}
