/*
 * Callback that MyScrollView calls with its new and previous scroll offsets.
 */
package com.lanvilia.dmfa.filemanager;

public interface ScrollViewListener
{
	void onScrollChanged(MyScrollView scrollView, int newX, int newY, int oldX, int oldY);
}
