package com.fenlavik.testtools.hidetext;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and files with one of the given extensions.
 */
class HtFileFilter extends FileFilter {
	private final String description;
	private final String[] extensions;

	HtFileFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		for (String ext : extensions) {
			if (f.getName().endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
