package ipc;

/** Builds a separate shell; flags holds ShellContext's FLAG_ values. */
public final class ShellProcessBuilder {
    public int flags;

    public ShellContext build() {
        return new ShellContext(flags);
    }
}
