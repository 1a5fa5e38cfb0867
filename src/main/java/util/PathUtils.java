package util;

/**
 * Path helper of the main screen of ui.Main: the depth of a path, that is its number of non-empty
 * segments ("/" gives 0, "/Backup" 1, "/storage/x/Backup" 3).
 */
public final class PathUtils {
	public static int pathDepth(String path) {
		int depth = 0;
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) depth++;
		}
		return depth;
	}
}
