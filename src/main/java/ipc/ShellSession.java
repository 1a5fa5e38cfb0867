package ipc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One job for a shell: commands (and script text) that run together in the shell's process. Each
 * output line is added to output; after execute(), exitCode is the status of the last command.
 */
public final class ShellSession {
    public final ShellContext context;
    /** Where the output lines go; a new list when none is set. Lines are appended. */
    public List output;
    public int exitCode = -1;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();

    public ShellSession(ShellContext context) {
        this.context = context;
    }

    public ShellSession command(String... commands) {
        for (String command : commands) {
            final byte[] bytes = (command + "\n").getBytes(StandardCharsets.UTF_8);
            input.write(bytes, 0, bytes.length);
        }
        return this;
    }

    /** Adds the stream's text to the job's input, as lines of commands (or of a nested shell). */
    public ShellSession readScript(InputStream stream) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        byte last = '\n';
        while ((read = stream.read(buffer)) > 0) {
            input.write(buffer, 0, read);
            last = buffer[read - 1];
        }
        stream.close();
        if (last != '\n') {
            input.write('\n');
        }
        return this;
    }

    /** Runs the job's input and clears it; returns this session, which holds the result. */
    public ShellSession execute() {
        if (output == null) {
            output = new ArrayList<>();
        }
        exitCode = context.run(input.toByteArray(), output);
        input.reset();
        return this;
    }

    public List getOutput() {
        return output;
    }
}
