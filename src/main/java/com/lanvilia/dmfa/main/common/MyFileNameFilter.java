/*
 * Rejects file names that start with a dot and accepts all others.
 */
package com.lanvilia.dmfa.main.common;

import java.io.File;
import java.io.FilenameFilter;

public class MyFileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return !name.startsWith(".");
	}

}
