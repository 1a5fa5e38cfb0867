package provider;

import ipc.ShellContext;

/** The app's main root shell, started on first use and again once it has ended. */
public final class ContextProvider {
    private static ShellContext context;

    public static synchronized ShellContext getContext() {
        if (context == null || !context.isAlive()) {
            context = new ShellContext(0);
        }
        return context;
    }
}
