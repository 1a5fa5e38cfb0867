package util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Test
    public void logsErrorsAndMovesABigLogToOld() throws Exception {
        // As the error log screen does before it clears the log.
        SortConfig.closeQuietly(AppState.logStream);
        AppState.logStream = null;
        File dir = AppContext.context.getExternalFilesDir("log");
        File log = new File(dir, "error.log");
        Files.write(log.toPath(), new byte[(int) AppState.LIMIT + 1]);
        AppState.logError(new IllegalStateException("first"));
        AppState.logError(new IllegalStateException("second"));
        assertEquals(AppState.LIMIT + 1, new File(dir, "error.log.old").length());
        String text = new String(Files.readAllBytes(log.toPath()), UTF_8);
        assertTrue(text, text.contains("IllegalStateException: first") && text.contains("IllegalStateException: second"));
    }
}
