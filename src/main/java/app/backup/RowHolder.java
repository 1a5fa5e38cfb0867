package app.backup;

import fs.MenuAction;

/**
 * Holds a row label with its on-state and off-state menu actions.
 */
public final class RowHolder {
    public String label;
    public MenuAction onState;
    public MenuAction offState;
}
