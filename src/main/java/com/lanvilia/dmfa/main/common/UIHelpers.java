package com.lanvilia.dmfa.main.common;

import android.view.View;
import android.widget.ScrollView;

public class UIHelpers
{
	/** True when the scroll view shows the bottom of its content. */
	public boolean atEndOfScrollView(ScrollView scrollView)
	{
		View child = scrollView.getChildAt(scrollView.getChildCount() - 1);
		return child.getBottom() <= scrollView.getHeight() + scrollView.getScrollY();
	}
}
