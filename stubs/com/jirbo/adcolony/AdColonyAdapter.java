// Stand-in for the AdColony SDK, which no registry serves; it shows no ad.
package com.jirbo.adcolony;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class AdColonyAdapter implements MediationAdapter {

	@Override
	public void onDestroy() {}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

}
