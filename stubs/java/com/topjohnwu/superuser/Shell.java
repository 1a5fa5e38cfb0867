/*
 * Stand-in for libsu's Shell (com.github.topjohnwu.libsu:core), which no reachable registry serves:
 * the members torritix/toolkit/Root.kt calls. Each job runs in its own `su` process (the device's
 * root shell; stubs/bin/su on this machine): the commands go to its stdin as UTF-8 lines, stdout
 * and stderr are read as UTF-8 lines, and the code is the exit status of the last command. So jobs
 * may run from several threads at once, and an `exit` or `cd` in one job cannot touch the next.
 */
package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Shell {
    private static Shell mainShell;
    private static Boolean granted;
    private final boolean root;

    private Shell(boolean root) {
        this.root = root;
    }

    /** True once a shell with uid 0 was made, false when su failed or is not root, else null. */
    public static synchronized Boolean isAppGrantedRoot() {
        return granted;
    }

    /** The main shell; the first call checks with `id -u` that `su` gives uid 0. */
    public static synchronized Shell getShell() {
        if (mainShell == null) {
            final Result result = new Job(new String[] {"id -u"}).exec();
            if (result.code == Job.JOB_NOT_EXECUTED) {
                granted = false;
                throw new IllegalStateException("su could not be started");
            }
            granted = result.code == 0 && result.out.contains("0");
            mainShell = new Shell(granted);
        }
        return mainShell;
    }

    public boolean isRoot() {
        return root;
    }

    public static Job cmd(String... commands) {
        getShell();
        return new Job(commands);
    }

    public static final class Job {
        static final int JOB_NOT_EXECUTED = -1;
        private final String[] commands;
        private List<String> out;
        private List<String> err;

        Job(String[] commands) {
            this.commands = commands;
        }

        public Job to(List<String> out, List<String> err) {
            this.out = out;
            this.err = err;
            return this;
        }

        public Result exec() {
            final List<String> out = this.out != null ? this.out : new ArrayList<>();
            final List<String> err = this.err != null ? this.err : new ArrayList<>();
            try {
                final Process process = new ProcessBuilder("su").start();
                final Thread errReader = new Thread(() -> readLines(process.getErrorStream(), err));
                errReader.start();
                try (OutputStream stdin = process.getOutputStream()) {
                    for (String command : commands) {
                        stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException ignored) {
                    // The shell ended before reading everything; its status tells the rest.
                }
                readLines(process.getInputStream(), out);
                errReader.join();
                return new Result(out, process.waitFor());
            } catch (IOException | InterruptedException e) {
                return new Result(out, JOB_NOT_EXECUTED);
            }
        }

        private static void readLines(InputStream stream, List<String> lines) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The stream closes with the process.
            }
        }
    }

    public static final class Result {
        private final List<String> out;
        private final int code;

        Result(List<String> out, int code) {
            this.out = out;
            this.code = code;
        }

        public List<String> getOut() {
            return out;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
