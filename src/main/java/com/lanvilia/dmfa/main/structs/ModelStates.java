/*
 * The app areas that ObserverData.mState can hold.
 */
package com.lanvilia.dmfa.main.structs;

public enum ModelStates
{
	browser,
	downloads,
	fileManager,
	mainActivity,
	musicplayer
}
