/*
 * Orders File objects by absolute path compared without regard to case; an argument that isn't a
 * File fails the cast.
 */
package com.norbelia.android.player.index;

import java.io.File;
import java.util.Comparator;

final class FilePathComparator implements Comparator {

	@Override
	public final int compare(Object lhs, Object rhs) {
		File fileLhs = (File)lhs;
		File fileRhs = (File)rhs;

		return fileLhs.getAbsolutePath().compareToIgnoreCase(fileRhs.getAbsolutePath());
	}
}
