/*
 * Runs diagnostic commands natively, with the output written to a file descriptor. A stream that
 * is not a FileOutputStream is swapped for a temporary-file stream whose flush copies the file
 * into the caller's stream and deletes it. For that reason execute always flushes after the native
 * call.
 */
package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.Collection;

public class DiagnosticCommandImpl extends DiagnosticCommand {

	static {
		// Loads the native library when the class is initialized, before any native method can
		// run.
		System.loadLibrary("jmapi");
	}

	public native String[] getAvailableCommandNames();
	
	private native void execute(String name, FileDescriptor fd);

	private FileOutputStream asFileOutputStream(final OutputStream os) throws IOException {
		if (os instanceof FileOutputStream) return (FileOutputStream)os;
		File file = File.createTempFile("_diagnostic",".out");
		return new FileOutputStream(file) {
			@Override
			public void flush() throws IOException {
				super.flush();
				// Flushing closes the temporary stream and deletes its file, so the wrapper can be
				// flushed usefully only once and cannot be written to afterwards.
				this.close();
				FileInputStream fis = new FileInputStream(file);
				try {
					// Copies the whole temporary file, from offset 0 to its length, into the
					// caller's stream.
					fis.getChannel().transferTo(0, file.length(), Channels.newChannel(os));
				} finally {
					fis.close();
					file.delete();
				}
				os.flush();
			}
		};
	}
	
	public void execute(String command, OutputStream resultstream) throws IOException {
		FileOutputStream fos = asFileOutputStream(resultstream);
		try {
			execute(command, fos.getFD());
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Throwable t) {
			// Checked throwables from the native call are wrapped in a RuntimeException; runtime
			// exceptions pass through unchanged.
			throw new RuntimeException(t);
		}
		finally {
			// The flush runs in finally, so output written before a failure still reaches the
			// caller's stream and the temporary file is removed.
			fos.flush();
		}
	}

	public void executeDefault(String command) {
		try {
			// Passes no descriptor at all, so no output stream is involved.
			execute(command, (FileDescriptor)null);
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	public native String getDescription(String name);

	private native Parameter[] getParameters0(String command);

	public Collection<Parameter> getParameters(String command) {
		return Arrays.asList(getParameters0(command));
	}
}
