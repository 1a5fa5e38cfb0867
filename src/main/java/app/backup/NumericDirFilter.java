/*
 * Accepts names made only of digits. isDirectory is checked on the parent being listed, not on the
 * entry itself.
 */
package app.backup;

import java.io.File;
import java.io.FilenameFilter;

public final class NumericDirFilter implements FilenameFilter{

	@Override
	public final boolean accept(final File dir,final String name){
		return dir.isDirectory()&& name.matches("[0-9]+");
	}
}
