/*
 * A mutable message pairing an area and an action with one integer and one string value.
 */
package com.lanvilia.dmfa.main.structs;

public class ObserverData
{
	public ModelStates mState;
	public LauncherModelActions mAction;
	public int mInteger;
	public String mString;
}
