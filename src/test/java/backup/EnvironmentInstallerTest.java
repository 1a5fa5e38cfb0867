package backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppContext;
import ipc.ShellContext;
import ipc.ShellSession;
import root.RootChecker;
import torritix.toolkit.R;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentInstallerTest {
    @Test
    public void shellJobReturnsOutputAndExitCode() {
        ShellSession job = EnvironmentInstaller.createShell();
        job.command("cd /", "export GREETING=hi", "echo one; printf two");
        assertEquals(Arrays.asList("one", "two"), job.execute().getOutput());
        assertEquals(0, job.exitCode);
        // The next job runs in the same shell and sees what the first one set.
        ShellSession next = EnvironmentInstaller.createShell();
        next.command("echo \"$GREETING $(pwd)\"", "three() { return 3; }; three");
        assertEquals(Arrays.asList("hi /"), next.execute().getOutput());
        assertEquals(3, next.exitCode);
    }

    @Test
    public void installBinariesAnswersTheErrorTextForAnAbiWithNoArchive() throws Exception {
        // A function in the main shell stands in for the device's property.
        RootChecker.runCommand("getprop() { echo mips; }");
        try {
            assertEquals(AppContext.context.getString(R.string.unsupported_cpu_arch, "mips"),
                    EnvironmentInstaller.installBinaries(AppContext.context));
            assertEquals(0, AppContext.appPrefs.getInt("env_version", 0));
        } finally {
            RootChecker.runCommand("unset -f getprop");
        }
    }

    @Test
    public void rootScriptReturnsItsOutputOtherwise() {
        // Without runEnvSetup the engine's commands are missing, and the script says so.
        ShellContext bare = new ShellContext(0);
        String output = EnvironmentInstaller.runRootScript(bare);
        assertNotNull(output);
        assertTrue(output, output.contains("app_init"));
        // The shell that ran it still serves jobs.
        assertEquals(Arrays.asList("ok"), new ShellSession(bare).command("echo ok").execute().getOutput());
    }
}
