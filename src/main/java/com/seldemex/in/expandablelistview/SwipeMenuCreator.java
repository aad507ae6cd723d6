package com.seldemex.in.expandablelistview;

/**
 * Creator Menu for every one item, the Creator is called when item is created.
 */

public interface SwipeMenuCreator {
    /**
     * Create menu.
     *
     * @param menu the menu to fill.
     */
    void create(SwipeMenu menu);
}
