package com.lanvilia.dmfa.main;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** A text toast with its view, as on a device at target 21 (the app styles that view). */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	/**
	 * Builds the message view with the id android.R.id.message, the id by which code finds a
	 * toast's text view.
	 */
	@Implementation
	protected static Toast makeText(Context c, CharSequence text, int duration) {
		Toast toast = new Toast(c);
		TextView message = new TextView(c);
		message.setId(android.R.id.message);
		message.setText(text);
		toast.setView(message);
		// The toast itself also gets the text, besides its view.
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}

	@Implementation
	protected static Toast makeText(Context c, int resId, int duration) {
		// Resolves the string resource, then builds the toast as the text overload does.
		return makeText(c, c.getResources().getText(resId), duration);
	}
}
