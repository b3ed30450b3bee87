/*
 * Declares three swipe callbacks: a scroll fraction with an edge position, an edge touch, and a
 * close.
 */
package com.veldalin.global.widget.swipeback;

public interface SwipeListener {

	public void onScroll(float percent, int edgePos);

	public void onEdgeTouch();

	public void onScrollToClose();
}
