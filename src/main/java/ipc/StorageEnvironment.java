package ipc;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

/**
 * The file system the root service gives access to. Its handle is what BackupLocation files are
 * made on. The root service runs in this process, so it is the default file system.
 */
public final class StorageEnvironment {
    public final FileSystem root = FileSystems.getDefault();
}
