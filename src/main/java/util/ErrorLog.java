package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import core.AppContext;

/**
 * The error log: error.log in the app's external "log" folder. When the file has grown past
 * LIMIT, it is moved to error.log.old as the stream is opened, and a new one is started.
 */
public final class ErrorLog {
    public static final long LIMIT = 256 * 1024;
    /** The open log; null until the next error opens it again. */
    public static PrintStream logStream;

    public static synchronized void logError(Throwable throwable) {
        try {
            if (logStream == null) {
                final File dir = AppContext.context.getExternalFilesDir("log");
                dir.mkdirs();
                final File file = new File(dir, "error.log");
                if (file.length() > LIMIT) {
                    file.renameTo(new File(dir, "error.log.old"));
                }
                logStream = new PrintStream(new FileOutputStream(file, true), false, "UTF-8");
            }
            logStream.println(new Date());
            throwable.printStackTrace(logStream);
            logStream.flush();
        } catch (IOException e) {
        }
    }
}
