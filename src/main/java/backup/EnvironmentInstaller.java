/*
 * Prepares the app's command-line environment under its files directory and starts shells that use
 * it. installBinaries picks the bundled binary archive that matches the device CPU ABIs, unpacks
 * it into bin and makes the tree readable and executable. It then records env_version 13 so that
 * later calls return early. runEnvSetup exports _ENV_DIR, PATH and HOME for those directories in a
 * given shell context, runRootScript feeds the bundled root_shrc script to sh and reports the
 * result, and createShell opens a session on the context from ContextProvider.
 */
package backup;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import torritix.toolkit.R;

import core.AppContext;
import util.ErrorLog;
import ipc.ShellContext;
import ipc.ShellSession;
import provider.ContextProvider;
import root.RootChecker;
import util.IoUtils;

public final class EnvironmentInstaller {
    /**
     * Grants read and execute to every user (ownerOnly false) on the file and on each descendant;
     * directories need execute to be entered. A null listing stops the descent at that directory.
     */
    public static void setPermissionsRecursively(final File file) {
        if (file == null) {
            return;
        }
        final boolean exists = file.exists();
        if (!exists) {
            return;
        }
        file.setReadable(true, false);
        if (!file.isDirectory()) {
            file.setExecutable(true, false);
            return;
        }
        file.setExecutable(true, false);
        final File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        final int length = files.length;
        int i = 0;
        while (i < length) {
            setPermissionsRecursively(files[i]);
            ++i;
        }
    }

    public static void removePath(final String s) {
        // Runs rm -rf through RootChecker, with the path in single quotes and any embedded quote
        // escaped as '\''.
        RootChecker.runCommand(String.format("rm -rf '%s'", s.replace("'", "'\\''")));
    }

    /**
     * Returns null on success or when already installed, otherwise a localized message naming the
     * reported ABI list. I/O errors propagate and leave env_version unset, so the next call tries
     * again.
     */
    public static String installBinaries(final AppContext appContext) throws IOException {
        String result;
        if (AppContext.appPrefs.getInt("env_version", 0) == 13) {
            return null;
        }
        final AssetManager assets = appContext.getAssets();
        final String[] list = assets.list("bin");
        final String runForOutput = RootChecker.runForOutput("getprop ro.product.cpu.abilist");
        String archiveName = null;
        if (runForOutput != null && !"".equals(runForOutput)) {
            final String[] split = runForOutput.split(",");
            // Walk the ABI list from its end; a bundled 64-bit archive ends the search
            for (int n = split.length - 1; n >= 0; --n) {
                final String s2 = split[n];
                final boolean b = s2.contains("64");
                final String s3;
                if (s2.startsWith("arm")) {
                    if (b) {
                        s3 = "arm64.zip";
                    } else {
                        s3 = "arm.zip";
                    }
                } else if (s2.startsWith("x86")) {
                    if (b) {
                        s3 = "x86_64.zip";
                    } else {
                        s3 = "x86.zip";
                    }
                } else {
                    // ABIs outside the arm and x86 families are skipped.
                    continue;
                }
                boolean bundled = false;
                for (final String asset : list) {
                    if (asset.equals(s3)) {
                        bundled = true;
                        break;
                    }
                }
                // A 32-bit archive is kept only while nothing has been chosen; a 64-bit one
                // replaces it and ends the loop. For abilist arm64-v8a,armeabi-v7a,armeabi with
                // arm.zip and arm64.zip bundled, armeabi picks arm.zip, armeabi-v7a keeps it, and
                // arm64-v8a switches to arm64.zip.
                if (bundled && (archiveName == null || b)) {
                    archiveName = s3;
                    if (b) {
                        break;
                    }
                }
            }
        }
        if (archiveName != null) {
            final String absolutePath = appContext.getFilesDir().getAbsolutePath();
            final File file = new File(absolutePath, "bin");
            // Wipes the old bin directory first so that files from an earlier archive do not
            // linger.
            removePath(file.getPath());
            file.mkdirs();
            final ZipInputStream zipInputStream = new ZipInputStream(assets.open("bin/" + archiveName));
            try {
                final byte[] array = new byte[1024];
                while (true) {
                    final ZipEntry nextEntry = zipInputStream.getNextEntry();
                    if (nextEntry == null) {
                        break;
                    }
                    // Each entry is written directly under bin by its name, and no parent
                    // directories are made for entries.
                    final File file2 = new File(file, nextEntry.getName());
                    final FileOutputStream fileOutputStream = new FileOutputStream(file2);
                    try {
                        while (true) {
                            final int read = zipInputStream.read(array);
                            // Copies in 1 KB chunks until read reports no more data for the
                            // current entry.
                            if (read <= 0) {
                                break;
                            }
                            fileOutputStream.write(array, 0, read);
                        }
                        fileOutputStream.flush();
                    } finally {
                        IoUtils.closeQuietly(fileOutputStream);
                    }
                    zipInputStream.closeEntry();
                }
            } finally {
                IoUtils.closeQuietly(zipInputStream);
            }
            // The extracted binaries need the executable bit to be run once bin is put on PATH by
            // runEnvSetup.
            setPermissionsRecursively(file);
            final File file3 = new File(absolutePath, "home");
            // home is rebuilt only when it is missing or not writable; otherwise its existing
            // contents are kept.
            if (!file3.isDirectory() || !file3.canWrite()) {
                removePath(file3.getPath());
                file3.mkdirs();
                setPermissionsRecursively(file3);
            }
            final File file4 = new File(absolutePath, "sh");
            if (file4.exists()) {
                removePath(file4.getPath());
            }
            result = null;
        }
        else {
            result = appContext.getString(R.string.unsupported_cpu_arch, runForOutput);
        }
        if (result == null) {
            // The version is recorded only on success, so a failed install is tried again on the
            // next call.
            AppContext.appPrefs.edit().putInt("env_version", 13).apply();
        }
        return result;
    }

    public static String runRootScript(final ShellContext shellContext) {
        try {
            final InputStream stream = AppContext.resources.openRawResource(R.raw.root_shrc);
            final ShellSession shellSession = new ShellSession(shellContext);
            shellSession.output = new ArrayList<>();
            shellSession.command("sh");
            shellSession.readScript(stream);
            // All output lines are joined. Output of exactly 0 means success and returns null, any
            // other text is returned as the error, and an exception returns its string form.
            final String join = TextUtils.join("\n", shellSession.execute().getOutput());
            if ("0".equals(join)) {
                return null;
            }
            return join;
        }
        catch (Throwable t) {
            ErrorLog.logError(t);
            return t.toString();
        }
    }

    public static void runEnvSetup(final Context context, final ShellContext shellContext) {
        final ShellSession shellSession = new ShellSession(shellContext);
        // Output is not collected here; bin and home are the directories that installBinaries
        // creates.
        shellSession.command("export _ENV_DIR=" + context.getFilesDir().getAbsolutePath(), "export PATH=$_ENV_DIR/bin:$PATH HOME=$_ENV_DIR/home", "cd $HOME");
        shellSession.execute();
    }

    public static ShellSession createShell() {
        final ShellContext context = ContextProvider.getContext();
        return new ShellSession(context);
    }
}
