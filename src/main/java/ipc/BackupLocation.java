/*
 * Ties a File path to a java.nio FileSystem, so its streams are opened through that file system.
 * Children and files built from paths keep the same file system.
 */
package ipc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;

import fs.ExtendedFile;

/** A file on the root service's file system (StorageEnvironment.root). */
public final class BackupLocation extends AbstractFile {
    public final FileSystem fileSystem;

    public BackupLocation(FileSystem fileSystem, String path) {
        super(path);
        this.fileSystem = fileSystem;
    }

    public BackupLocation(FileSystem fileSystem, String parent, String child) {
        super(parent, child);
        this.fileSystem = fileSystem;
    }

    public InputStream openStream() throws IOException {
        // The path string is resolved in fileSystem on each call.
        return Files.newInputStream(fileSystem.getPath(getPath()));
    }

    /** Creates or empties the file. */
    public OutputStream openForWrite() throws IOException {
        return Files.newOutputStream(fileSystem.getPath(getPath()));
    }

    @Override
    public ExtendedFile getChildFile(String name) {
        return new BackupLocation(fileSystem, getPath(), name);
    }

    @Override
    public ExtendedFile[] newFileArray(int len) {
        // Arrays made for this kind hold BackupLocation entries.
        return new BackupLocation[len];
    }

    @Override
    public ExtendedFile newFileFromPath(String path) {
        // A null path gives null rather than a file.
        return path == null ? null : new BackupLocation(fileSystem, path);
    }
}
