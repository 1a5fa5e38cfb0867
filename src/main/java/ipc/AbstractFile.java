/*
 * Base for ExtendedFile implementations that builds listings and derived files through factory
 * hooks. getChildFile wraps each name from list(), newFileArray makes arrays of the subclass's
 * element type, and newFileFromPath turns a path back into a file of the same kind. A null from
 * list() is passed on as null by all three listFiles variants.
 */
package ipc;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import fs.ExtendedFile;

public abstract class AbstractFile extends ExtendedFile {
    @Override
    public final ExtendedFile[] listFiles(FileFilter filter) {
        final String[] list = list();
        if (list == null) {
            return null;
        }
        final ArrayList<ExtendedFile> files = new ArrayList<>();
        for (final String name : list) {
            // FileFilter is given the wrapped child, so every name is wrapped before it is
            // filtered.
            final ExtendedFile file = getChildFile(name);
            if (filter == null || filter.accept(file)) {
                files.add(file);
            }
        }
        // toArray with an empty array from newFileArray returns an array of the subclass's element
        // type.
        return files.toArray(newFileArray(0));
    }

    @Override
    public final ExtendedFile[] listFiles(FilenameFilter filter) {
        final String[] list = list();
        if (list == null) {
            return null;
        }
        final ArrayList<ExtendedFile> files = new ArrayList<>();
        for (final String name : list) {
            // FilenameFilter runs on the raw name first, so only accepted children are wrapped.
            if (filter == null || filter.accept(this, name)) {
                files.add(getChildFile(name));
            }
        }
        return files.toArray(newFileArray(0));
    }

    @Override
    public final ExtendedFile[] listFiles() {
        final String[] list = list();
        if (list == null) {
            return null;
        }
        final int n = list.length;
        final ExtendedFile[] files = newFileArray(n);
        for (int i = 0; i < n; ++i) {
            files[i] = getChildFile(list[i]);
        }
        return files;
    }
    public AbstractFile(String parent, String child) {
        super(parent, child);
    }

    public AbstractFile(String name) {
        super(name);
    }

    @Override
    public final ExtendedFile getParentFile() {
        return newFileFromPath(getParent());
    }

    @Override
    public final ExtendedFile getAbsoluteFile() {
        return newFileFromPath(getAbsolutePath());
    }

    @Override
    public final ExtendedFile getCanonicalFile() throws IOException {
        return newFileFromPath(getCanonicalPath());
    }

    public abstract ExtendedFile[] newFileArray(int len);

    public abstract ExtendedFile newFileFromPath(String path);
}
