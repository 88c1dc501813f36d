/*
 * An IInterstatitalAdLoader whose methods all have empty bodies: getInterstatialView and the
 * pause, resume and destroy callbacks do nothing.
 */
package com.lanvilia.dmfa.main.ads;

public class InterstatitalEmptyAdLoader implements IInterstatitalAdLoader {

	public InterstatitalEmptyAdLoader() {}

	@Override
	public void getInterstatialView() {}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void onDestroy() {}

}
