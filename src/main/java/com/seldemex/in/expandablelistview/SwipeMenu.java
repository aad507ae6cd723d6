package com.seldemex.in.expandablelistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's menu, in the order they were added. A menu item click reports the
 * item's index in this order.
 */
public class SwipeMenu {
    final List<SwipeMenuItem> mItems = new ArrayList<>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }
}
