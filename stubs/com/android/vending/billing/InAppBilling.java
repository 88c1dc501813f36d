// Stand-in for Google Play in-app billing (InAppPurchaseTypes.gpsinappbilling), which can't be had here. It reaches no
// store and answers "not purchased"; only a test's own call to setPurchased(true) makes it answer "purchased".
package com.android.vending.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class InAppBilling {
	private static boolean purchased = false;

	public static void setPurchased(boolean isPurchased) {
		purchased = isPurchased;
	}

	/** Opens the store's purchase screen for the item; its answer comes back to onActivityResult(requestCode). */
	public static void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		try {
			activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
		} catch (ActivityNotFoundException e) {
			// no store: nothing is bought
		}
	}

	public static boolean isPurchased(String sku) {
		return purchased;
	}
}
