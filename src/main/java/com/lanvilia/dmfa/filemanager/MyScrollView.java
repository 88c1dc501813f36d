/*
 * ScrollView that forwards each scroll change to one optional ScrollViewListener after the base
 * class has handled it.
 */
package com.lanvilia.dmfa.filemanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView
{
	private ScrollViewListener myListener;
	
	public MyScrollView(Context context)
	{
		super(context);
	}
	
	public MyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MyScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Without a listener, only the base class reacts; setting a new listener replaces the
		// previous one.
		if(myListener != null)
			myListener.onScrollChanged(this, l, t, oldl, oldt);
	}
	
	public void setOnScroolChangedListener(ScrollViewListener listener)
	{
		myListener = listener;
	}
}
