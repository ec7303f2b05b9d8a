package jrockit.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Class with IO helper utilities.
 */
public class FileUtils {

	private FileUtils() {}


	/**
	 * gets a path for a file with a given name in any sub directory
	 * that starts with the given prefix. If several match, the least
	 * recently modified one is returned.
	 */
	public static String findSharedFile(String dirName,
			final String match, 
			final String file) {

		File theFile = null;
		long theFileTime = 0;
		
		// Entries are matched by name prefix only, so plain files that start with the prefix are
		// listed too. listFiles on such a file returns null, and they are skipped below.
		File[] dirs = new File(dirName).listFiles( new FilenameFilter() {
			public boolean accept(File dir, String name) {
                                if (name.startsWith(match))
					return true;
				return false;
			};
		});
		// may be null if the directory cannot be listed
		if (dirs==null) {
			return null; // no match found
		}

		FilenameFilter fileFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.equals(file))
					return true;
				return false;
			};
		};
		
		for (int i = 0; i < dirs.length; i++) {
			File[] matches = dirs[i].listFiles(fileFilter);
			if (matches != null) {
				// should be none or one
				for (int j = 0; j < matches.length; j++) {

					File candidate = matches[j];
					long fileTime = candidate.lastModified();
					
					// Ties keep the first candidate found. A lastModified of 0, meaning unknown,
					// counts as the oldest and wins.
					if (theFile == null || fileTime < theFileTime) {
						theFile = candidate;
						theFileTime = fileTime;
					}
				}
			}
		}
		
		try {
			// Canonicalizing can fail, and that failure is reported as no match, the same as
			// finding nothing.
			return theFile != null ? theFile.getCanonicalPath() : null;
		}
		catch (IOException e) {
			return null;
		}
	}

}
