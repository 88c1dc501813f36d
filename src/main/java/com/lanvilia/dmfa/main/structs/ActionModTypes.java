/*
 * Lists each action-mode menu variant; the constants fall into groups by their brow, down and file
 * prefixes.
 */
package com.lanvilia.dmfa.main.structs;

public enum ActionModTypes
{
	browLongPressMenu,
	downImageMenu,
	downMusicMenu,
	downVideoMenu,
	downZipMenu,
	downApkMenu,
	downOtherMenu,
	downContinuesMenu,
	downPausedMenu,
	downMultiFMenu,
	downMultiFMusicMenu,
	downMultiContinuesMenu,
	downMultiPausedMenu,
	downMultiDownloadingMenu,
	downMultiMixedMenu,
	fileFolderMenu,
	fileApkMenu,
	fileMusicMenu,
	fileVideoMenu,
	fileImageMenu,
	fileZipMenu,
	fileOtherMenu,
	fileMultiMenu,
	fileMultiMusicMenu,
	fileMultiFolderMenu,
	fileMultiMixedMenu
}
