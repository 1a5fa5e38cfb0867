package ipc;

/** Builds a separate shell; mode holds ShellContext's FLAG_ values. */
public final class ShellProcessBuilder {
    public int mode;

    public ShellContext build() {
        return new ShellContext(mode);
    }
}
