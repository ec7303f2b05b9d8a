/*
 * Joins every file ending in ".jfr" in a repository directory, in sorted name order, into one
 * output file by copying their bytes back to back. main creates an instance and calls loadFiles,
 * which first lets parseArgs fill the directory, output file and overwrite fields, then lists and
 * sorts the parts, derives an output name when none was given, and streams each part through
 * 4096-byte buffers into the output. With no arguments the current directory is used, and an
 * existing output file stops the run unless -f was given.
 */
package oracle.jrockit.jfr.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Recreates one single JFR file by concatenating the .jfr files found in a
 * JFR repository directory, in sorted name order.
 *
 */
public class ConCatRepository {
	
	
	/**
	 * Set by loadFiles or parseArgs before use; each part is opened as this path plus "/" plus the
	 * listed name.
	 */
	private File repositoryDirectory;
	private File outFile;
	/**
	 * Only the -f flag sets this; without it an existing output file makes loadFiles throw before
	 * anything is opened for writing.
	 */
	private boolean forceOverwrite = false;
	
	/**
	 * Tool printout
	 */
	public static void usage() {
		System.out.println("Usage: ");
                System.out.println(ConCatRepository.class.getSimpleName() + " JFR Repository directory [-o <outfile>]");
		System.out.println("optional -o: output filename");
                System.out.println("optional -f: force file overwrite");
	}

	public static void main (String[] args) throws Exception {
		ConCatRepository ct = new ConCatRepository();
		ct.loadFiles(args);
	}

	public void loadFiles(String[] args) throws IOException,
			FileNotFoundException {
		// When parseArgs returns false it has already printed usage, so the run ends quietly with
		// nothing written.
		if (args.length == 0) {
			this.repositoryDirectory = new File(".");
		} else if (!parseArgs(args)) {
			return;
		}
		
		if (!repositoryDirectory.isDirectory()) {
			usage();
			throw new FileNotFoundException("Could not find jfr repository " + repositoryDirectory);
		}
		
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String fileName) {
				return fileName.endsWith(".jfr");
			}
		};

		String[] flightRecordingParts = repositoryDirectory.list(filter);
		if (0 == flightRecordingParts.length) {
			usage();
			throw new FileNotFoundException(
					"Could not find any incomplete flight recordings in the specified directory");
		}
		
		// Plain string order of the names decides the order in which the parts' bytes are joined.
		Arrays.sort(flightRecordingParts);
		
		// The default name takes the text before the first dot of the first and last sorted parts,
		// so parts "a.jfr" and "c.jfr" give "a-c.jfr", created relative to the working directory
		// rather than the repository.
		if (null == outFile) {
			this.outFile = new File(flightRecordingParts[0].substring(0,
					flightRecordingParts[0].indexOf(".")) + "-"
					+ flightRecordingParts[flightRecordingParts.length - 1]
							.substring(
									0,
									flightRecordingParts[flightRecordingParts.length - 1]
											.indexOf(".")) + ".jfr");
		}
		
		// Checked before the FileOutputStream is created, since opening it would truncate an
		// existing file.
		if(outFile.exists() && ! forceOverwrite) {
			throw new IOException("The specified file already exists " + outFile + "." + " Use -f to force override");
		}

		// The outer finally flushes and closes the output even when a part fails, so the file
		// keeps whatever was copied up to that point.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile), 4096);
		try {
			for (String part : flightRecordingParts) {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(this.repositoryDirectory + "/" + part)), 4096);
				try {
					byte buf[] = new byte[4096];
					int len;
					// read returns -1 at end of stream, which ends the loop.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
				}
			}
		} finally {
			out.flush();
			out.close();
		}
	}

	/**
	 * Needs at least one argument, since args[0] is read at once; loadFiles only calls it then. A
	 * first argument without a leading dash is the directory, and flags are told apart by their
	 * second character alone, so "-out" counts as -o. Returns false, after printing usage, on an
	 * unknown flag or a missing -o value.
	 */
	boolean parseArgs(String[] args) {
		int i =0;
		if (!args[0].startsWith("-")) {
			this.repositoryDirectory = new File(args[0]);
			i++;
		} else {
			this.repositoryDirectory = new File(".");
		}
		try {
			while (i < args.length) {
				// An argument too short to hold a flag letter, such as a lone "-", is an unknown flag.
				char flag = args[i].length() > 1 ? args[i].charAt(1) : '?';
				switch (flag) {
				case 'o':
					// A missing value after -o lands in the catch below, which prints usage and
					// returns false, so nothing is written.
					this.outFile = new File(args[i + 1]);
					// Skips both the flag and its value.
					i+=2;
					break;
                                case 'f':
                                        this.forceOverwrite = true;
                                        i++;
                                        break;
				default:
					System.err.println("Unknown flag: " + flag);
					usage();
					return false;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("To few arguments:");
			usage();
			return false;
		}
		return true;
	}

}
