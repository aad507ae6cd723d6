/*
 * Two callbacks, createChild and createGroup, each receive a SwipeMenu to fill.
 */
package com.seldemex.in.expandablelistview;

public interface SwipeMenuExpandableCreator {
    void createChild(SwipeMenu menu);

    void createGroup(SwipeMenu menu);
}
