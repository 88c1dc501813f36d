/*
 * Base class for the app's screens: on attach it keeps the host MainActivity and a shared AD
 * instance. It turns action-mode callbacks into overridable methods that subclasses replace, marks
 * itself initialized once resumed, and requires subclasses to answer sendToFragment.
 */
package com.lanvilia.dmfa.main.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvilia.dmfa.main.MainActivity;
import com.lanvilia.dmfa.main.structs.AD;

import java.util.Observer;

public abstract class MyFragment extends Fragment implements Observer
{
	public AD appData;
	public MainActivity mActivity;
	public MainActivity myCallback;
	/**
	 * Stays false until the first onResume and is never reset here.
	 */
	public boolean initialized = false;

	public ActionMode.Callback myFragmentActionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return onMyFragmentCreateActionMode(mode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// False tells the action mode that the menu was not changed on prepare.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return onMyFragmentActionItemClicked(mode, item);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			onMyFragmentDestroyActionMode(mode);
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException for any host that is not a MainActivity.
		mActivity = (MainActivity) activity;
		myCallback = mActivity;
		// An AD assigned before attach is kept; otherwise the instance for the application context
		// is used.
		if (appData == null)
			appData = AD.getInstance(activity.getApplicationContext());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		initialized = true;
	}

	public ActionBar getActionBar()
	{
		return mActivity.getSupportActionBar();
	}

	/** Called by MainActivity when this screen gets hidden. */
	public void hideCalled()
	{
	}

	/** Returns true when the fragment consumed the Back key. */
	public boolean onBackPressed()
	{
		return false;
	}

	public boolean onMyFragmentCreateActionMode(ActionMode mode, Menu menu)
	{
		return false;
	}

	public boolean onMyFragmentActionItemClicked(ActionMode mode, MenuItem item)
	{
		// By default a clicked item just closes the action mode and reports the click as handled.
		mode.finish();
		return true;
	}

	public void onMyFragmentDestroyActionMode(ActionMode mode)
	{
	}

	public abstract Object sendToFragment(Object data, String method);
}
