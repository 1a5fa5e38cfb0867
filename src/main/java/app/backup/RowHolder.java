package app.backup;

import fs.ExtendedFile;

/**
 * Holds a row label with its on-state and off-state menu actions.
 */
public final class RowHolder {
    public String label;
    public ExtendedFile onState;
    public ExtendedFile offState;
}
