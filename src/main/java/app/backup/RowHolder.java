package app.backup;

import fs.ExtendedFile;

/**
 * One storage volume of the main list's header: its mount name (label), its root, made when first
 * needed, and the backup folder on it.
 */
public final class RowHolder {
    public String label;
    public ExtendedFile volumeRoot;
    public ExtendedFile backupDir;
}
