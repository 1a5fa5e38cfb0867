package fs;

import java.io.File;

/** A file whose children are files of its own kind. */
public abstract class ExtendedFile extends File {
    public ExtendedFile(String pathname) {
        super(pathname);
    }

    public ExtendedFile(String parent, String child) {
        super(parent, child);
    }

    public abstract ExtendedFile getChildFile(String name);
}
