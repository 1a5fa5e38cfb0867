package ipc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * One long-lived shell process. Jobs run in it one after another, so what a job sets (variables,
 * functions, the current folder) stays for the next one. The shell reads its input one line at a
 * time, so a command that reads the shell's input itself (such as a nested `sh`) gets the lines
 * that follow it, and keeps them: a nested `sh` then serves the later jobs.
 */
public final class ShellContext {
    /** Flag: a plain shell (`sh`) instead of the root shell (`su`). */
    public static final int FLAG_NON_ROOT_SHELL = 1;
    /** Flag: error output is merged into the output lines. */
    public static final int FLAG_REDIRECT_STDERR = 8;

    private static final String READ_LOOP =
            "__s=0; __r() { return $1; }; while IFS= read -r __l; do __r $__s; eval \"$__l\"; __s=$?; done";

    /** The shell's process id; -1 once it has ended. */
    public int pid = -1;
    public final Process process;
    private final OutputStream input;
    private final BufferedReader output;
    private final String endMarker = UUID.randomUUID().toString();

    public ShellContext(int flags) {
        try {
            final ProcessBuilder builder = (flags & FLAG_NON_ROOT_SHELL) != 0
                    ? new ProcessBuilder("sh", "-c", READ_LOOP) : new ProcessBuilder("su", "-c", READ_LOOP);
            process = builder.redirectErrorStream((flags & FLAG_REDIRECT_STDERR) != 0).start();
            input = process.getOutputStream();
            output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            if ((flags & FLAG_REDIRECT_STDERR) == 0) {
                final Thread drain = new Thread(() -> drain(process.getErrorStream()));
                drain.setDaemon(true);
                drain.start();
            }
            input.write("echo $$\n".getBytes(StandardCharsets.UTF_8));
            input.flush();
            final String line = output.readLine();
            pid = line == null ? -1 : Integer.parseInt(line.trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void drain(InputStream stream) {
        final byte[] buffer = new byte[1024];
        try {
            while (stream.read(buffer) >= 0) {
                // Error output of a shell that keeps it apart is not shown.
            }
        } catch (IOException ignored) {
            // Ends with the process.
        }
    }

    public boolean isAlive() {
        return pid >= 0 && process.isAlive();
    }

    /**
     * Writes the job's input, then adds each output line to lines until the job ends. Returns the
     * exit status of the job's last command, or -1 when the shell ended during the job.
     */
    public synchronized int run(byte[] job, List<String> lines) {
        if (pid < 0) {
            return -1;
        }
        try {
            input.write(job);
            input.write(("echo " + endMarker + " $?\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
            String line;
            while ((line = output.readLine()) != null) {
                final int index = line.indexOf(endMarker);
                if (index < 0) {
                    lines.add(line);
                    continue;
                }
                // Output without a final newline shares the marker's line.
                if (index > 0) {
                    lines.add(line.substring(0, index));
                }
                return Integer.parseInt(line.substring(index + endMarker.length()).trim());
            }
        } catch (IOException e) {
            // The shell has ended: the job ends as if it had been cut short.
        }
        pid = -1;
        return -1;
    }
}
