package com.seldemex.in.expandablelistview;

/**
 * Swipe menu interface.
 */
public interface Swipable {
}
