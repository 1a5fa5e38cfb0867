/*
 * Checks that ErrorLog appends each logged exception to error.log in the external files directory
 * "log". A log already past ErrorLog.LIMIT is moved to error.log.old before new entries are
 * written. Closing and nulling logStream first makes the next logError reopen the file, so it sees
 * the oversized file prepared here.
 */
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
public class ErrorLogTest {
    @Test
    public void logsErrorsAndMovesABigLogToOld() throws Exception {
        // As the error log screen does before it clears the log.
        IoUtils.closeQuietly(ErrorLog.logStream);
        ErrorLog.logStream = null;
        File dir = AppContext.context.getExternalFilesDir("log");
        File log = new File(dir, "error.log");
        // The file is one byte over LIMIT, so the first logError finds it too big. The old file
        // then keeps exactly LIMIT + 1 bytes while both messages land in a fresh log.
        Files.write(log.toPath(), new byte[(int) ErrorLog.LIMIT + 1]);
        ErrorLog.logError(new IllegalStateException("first"));
        ErrorLog.logError(new IllegalStateException("second"));
        assertEquals(ErrorLog.LIMIT + 1, new File(dir, "error.log.old").length());
        String text = new String(Files.readAllBytes(log.toPath()), UTF_8);
        assertTrue(text, text.contains("IllegalStateException: first") && text.contains("IllegalStateException: second"));
    }
}
