/*
 * Wraps one FileConnection opened through Connector and passes each file operation straight to it,
 * turning listings into String arrays with toStringArray. The two-argument constructor opens the
 * connection. With the no-argument constructor it stays null, so only isNotOpen and listRoots,
 * which reads FileSystemRegistry, can be used.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileConnectionWrapper extends FileBase {
	private FileConnection connection;

	public FileConnectionWrapper() {
	}

	public FileConnectionWrapper(String path, int accessMode) throws IOException {
		// connection is always null at this point, so the check never skips the open.
		if (isNotOpen()) {
			connection = (FileConnection) Connector.open(path, accessMode);
		}
	}

	public final boolean isNotOpen() {
		return connection == null;
	}
	
	public final String[] listFiles() throws IOException {
		return toStringArray(connection.list());
	}

	public final boolean exists() {
		return connection.exists();
	}

	public final long getFileSize() throws IOException {
		return connection.fileSize();
	}

	public final InputStream openInput() throws IOException {
		return connection.openInputStream();
	}

	public final OutputStream openOutput() throws IOException {
		return connection.openOutputStream();
	}

	public final OutputStream openOutputAt(long offset) throws IOException {
		// Writing begins at the given byte offset in the file, as
		// FileConnection.openOutputStream(long) defines.
		return connection.openOutputStream(offset);
	}

	public final void close() throws IOException {
		connection.close();
	}

	public final void delete() throws IOException {
		connection.delete();
	}

	public final void create() throws IOException {
		connection.create();
	}

	public final boolean isDirectory() {
		return connection.isDirectory();
	}

	public final boolean canRead() {
		return connection.canRead();
	}

	public final boolean canWrite() {
		return connection.canWrite();
	}

	public final boolean isHidden() {
		return connection.isHidden();
	}

	public final long lastModified() {
		return connection.lastModified();
	}

	public final void rename(String newName) throws IOException {
		connection.rename(newName);
	}

	public final String[] listRoots() {
		return toStringArray(FileSystemRegistry.listRoots());
	}

	public final long getAvailableSize() {
		return connection.availableSize();
	}
}
