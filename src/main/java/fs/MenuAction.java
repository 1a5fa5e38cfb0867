package fs;

import java.io.File;

/** A file whose children are files of its own kind. */
public abstract class MenuAction extends File {
    public MenuAction(String pathname) {
        super(pathname);
    }

    public MenuAction(String parent, String child) {
        super(parent, child);
    }

    public abstract MenuAction getChildFile(String name);
}
